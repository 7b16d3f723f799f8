/*
 * Command-line demo: uses args[0] as the only PKCS#11 library and logs in with PIN args[1]. It
 * then prints the signing certificate's CN and the Base64 detached PKCS#7 signature of file
 * args[2].
 */
import com.obrenor.base.ClientConfig;
import com.obrenor.client.ISigner;
import com.obrenor.client.UsbKeySigner;

import java.util.Arrays;
import java.util.Base64;

/**
 * 
 * 示例：登录USB KEY，打印签名证书CN及文件的PKCS7签名(BASE64)
 * 用法：SignExample PKCS11库 口令 文件
 *
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		ClientConfig.dllList = Arrays.asList(args[0]);
		ISigner signer = new UsbKeySigner();
		signer.login(args[1]);
		System.out.println(signer.getSignCertCN());
		System.out.println(Base64.getEncoder().encodeToString(signer.signFile(args[2])));
	}
}
