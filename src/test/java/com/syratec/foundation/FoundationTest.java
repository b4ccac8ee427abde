package com.syratec.foundation;

import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base of the tests that run in the one shared Spring Boot context.
 */
@SpringBootTest(classes = TestApplication.class)
public abstract class FoundationTest {

	@Autowired
	protected JdbcTemplate jdbc;

	/**
	 * @return a key store holding one secret key under the alias
	 */
	protected static KeyStore keyStoreWith(String alias) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection("pw".toCharArray()));
		return keyStore;
	}
}
