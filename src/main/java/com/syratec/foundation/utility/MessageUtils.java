package com.syratec.foundation.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtils.class);

    /**
     * <p>generate a Base64 encoded hash from an input String. SHA-384 is used, and
     * the result is returned as a String with a maximum length of 64 characters.
     * If the algorithm is unavailable, the input itself is used instead.
     * </p>
     * @param messageId the string to calculate a hash for
     * @return the hash of the string
     */
    public static String getHash(String messageId) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-384");
            // A null messageId throws NullPointerException here.
            byte[] bytes = md.digest(messageId.getBytes(StandardCharsets.UTF_8));
            messageId = Base64.getEncoder().encodeToString(bytes);
        } catch (NoSuchAlgorithmException e) {
            // On failure messageId keeps its input value, so the later length check can truncate
            // the raw input.
            LOGGER.error("FATAL: encoding algorithm 'SHA-384' " +
                    "was not found in environment", e);
        }
        // SHA-384 gives 48 bytes, which Base64-encode to exactly 64 characters, so only the
        // fallback path can exceed the limit.
        if (messageId.length() > 64) {
            LOGGER.error("Message ID is larger than 64 characters, truncating: {}", messageId);
            return messageId.substring(0, 64);
        } else {
            return messageId;
        }
    }


    private MessageUtils() {

    }
}
