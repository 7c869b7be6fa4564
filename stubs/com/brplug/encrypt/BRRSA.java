// Stand-in for the maker's RSA helper (com.brplug.encrypt): decrypts data signed with the private
// key by the public key, with java.security / javax.crypto ("RSA/ECB/PKCS1Padding").
package com.brplug.encrypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class BRRSA {
    private final RSAPublicKey publicKey;

    /** @param publicKeyBase64 the X.509 (SubjectPublicKeyInfo) public key in Base64 */
    public BRRSA(String publicKeyBase64) throws GeneralSecurityException {
        byte[] der = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Decrypts Base64 input made of key-size blocks and returns the UTF-8 text; throws on empty
     * input, bad Base64, a partial block or a block that does not decrypt.
     */
    public String decryptByPublic(String data) throws GeneralSecurityException {
        byte[] in = Base64.decode(data, Base64.DEFAULT);
        int block = (publicKey.getModulus().bitLength() + 7) / 8;
        if (in.length == 0 || in.length % block != 0) {
            throw new GeneralSecurityException("Bad RSA data length " + in.length);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += block) {
            byte[] part = cipher.doFinal(in, i, block);
            out.write(part, 0, part.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
