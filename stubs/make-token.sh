#!/usr/bin/env bash
# Stand-in for the user's USB key: makes, in the folder given, a SoftHSM2 token (label ukey, user PIN 123456)
# holding a signing and an encryption RSA key pair, each with a self-signed certificate of CN=Test User,
# and a PKCS#12 and a JKS key store (password changeit) holding the signing pair. Needs softhsm2, opensc, openssl, keytool.
set -euo pipefail
mkdir -p "$1"
dir=$(cd "$1" && pwd)
module=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir/tokens" "$dir"/*.p12 "$dir"/*.jks
mkdir -p "$dir/tokens"
echo "directories.tokendir = $dir/tokens" >"$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label ukey --so-pin 12345678 --pin 123456 >/dev/null
# CKA_ID, file name, keyUsage
for pair in "01 sign digitalSignature,nonRepudiation" "02 enc keyEncipherment,dataEncipherment"; do
	set -- $pair
	openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/$2.key" -out "$dir/$2.pem" -days 3650 \
		-subj "/CN=Test User" -addext "keyUsage=critical,$3" 2>/dev/null
	openssl pkcs8 -topk8 -nocrypt -in "$dir/$2.key" -outform DER -out "$dir/$2.key.der"
	openssl pkey -in "$dir/$2.key" -pubout -outform DER -out "$dir/$2.pub.der"
	openssl x509 -in "$dir/$2.pem" -outform DER -out "$dir/$2.cer"
	for object in privkey:key.der pubkey:pub.der cert:cer; do
		pkcs11-tool --module "$module" --login --pin 123456 --write-object "$dir/$2.${object#*:}" \
			--type "${object%%:*}" --id "$1" --label "$2" >/dev/null 2>&1
	done
done
openssl pkcs12 -export -in "$dir/sign.pem" -inkey "$dir/sign.key" -name test -passout pass:changeit -out "$dir/keystore.p12"
keytool -importkeystore -noprompt -srckeystore "$dir/keystore.p12" -srcstoretype PKCS12 -srcstorepass changeit \
	-destkeystore "$dir/keystore.jks" -deststoretype JKS -deststorepass changeit 2>/dev/null
