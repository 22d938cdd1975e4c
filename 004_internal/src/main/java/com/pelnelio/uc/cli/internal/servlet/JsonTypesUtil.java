package com.pelnelio.uc.cli.internal.servlet;

import com.pelnelio.uc.cli.internal.command.exception.JsonSchemaException;

import java.util.Optional;

import org.json.JSONObject;

/**
 * Utilities for accessing typed data from a {@link JSONObject}.
 */
public final class JsonTypesUtil {

    /**
     * Returns the string value of a json key.
     * 
     * @param object Object to query
     * @param key Key to extract
     * @return String or empty
     * @throws JsonSchemaException Value cannot be translated into a string
     * @throws NullPointerException Object null
     */
    public static Optional<String> getStringOptional(JSONObject object, String key) throws JsonSchemaException {
        // Optional variants return empty only for an absent key. A present value of the wrong type
        // still throws JsonSchemaException.
        return getStringInternal(object, key);
    }

    /**
     * Returns the string value of a json key.
     * 
     * @param object Object to query
     * @param key Key to extract
     * @return String
     * @throws JsonSchemaException No key or value cannot be translated into a string
     * @throws NullPointerException Object null
     */
    public static String getString(JSONObject object, String key) throws JsonSchemaException {
        // Required variants turn an absent key into the missingKey error. A present key of the
        // wrong type has already thrown inside the helper.
        return getStringInternal(object, key).orElseThrow(() -> missingKey(key));
    }

    /**
     * Returns the boolean value of a json key.
     * 
     * @param object Object to query
     * @param key Key to extract
     * @return Optional boolean
     * @throws JsonSchemaException Can't return a boolean but key is present
     * @throws NullPointerException Object null
     */
    public static Optional<Boolean> getBooleanOptional(JSONObject object, String key) throws JsonSchemaException {
        return getBooleanInternal(object, key);
    }

    /**
     * Returns the boolean value of a json key.
     * 
     * @param object Object to query
     * @param key Key to extract
     * @return Boolean
     * @throws JsonSchemaException Can't return a boolean or key not present
     * @throws NullPointerException Object null
     */
    public static boolean getBoolean(JSONObject object, String key) throws JsonSchemaException {
        return getBooleanInternal(object, key).orElseThrow(() -> missingKey(key));
    }

    /**
     * Returns the int value of a json key.
     * 
     * @param object Object to query
     * @param key Key to extract
     * @return Optional int
     * @throws JsonSchemaException Can't return a int but key is present
     * @throws NullPointerException Object null
     */
    public static Optional<Integer> getIntOptional(JSONObject object, String key) throws JsonSchemaException {
        return getIntInternal(object, key);
    }

    /**
     * Returns the int value of a json key.
     * 
     * @param object Object to query
     * @param key Key to extract
     * @return Int
     * @throws JsonSchemaException Can't return a int or key not present
     * @throws NullPointerException Object null
     */
    public static int getInt(JSONObject object, String key) throws JsonSchemaException {
        return getIntInternal(object, key).orElseThrow(() -> missingKey(key));
    }

    private static JsonSchemaException missingKey(String key) {
        // The same message is used by all three required getters.
        return new JsonSchemaException("Required key " + key + " not part of json request.");
    }

    private static Optional<Integer> getIntInternal(JSONObject object, String key) throws JsonSchemaException {
        // Absent keys give empty. A key holding JSON null is present, and get returns
        // JSONObject.NULL, which falls through to the exception.
        if (!object.has(key)) {
            return Optional.empty();
        }
        Object result = object.get(key);
        // Accepts an Integer or a numeric string: "42" gives 42. A number such as 4.2, a Long like
        // 3000000000, or the string "4.2" is rejected.
        if (result instanceof Integer) {
            return Optional.of((Integer)result);
        } else if (result instanceof String) {
            try {
                return Optional.of(Integer.parseInt((String)result));
            } catch (NumberFormatException nfe) {
                // Handled below
            }
        }
        // Reached for unparseable strings and every other type.
        throw new JsonSchemaException("Expected Integer or translateable string" + " but got " + result.getClass()
            .getCanonicalName() + " for " + result);
    }

    private static Optional<Boolean> getBooleanInternal(JSONObject object, String key) throws JsonSchemaException {
        if (!object.has(key)) {
            return Optional.empty();
        }
        Object result = object.get(key);
        if (result instanceof Boolean) {
            return Optional.of((Boolean)result);
        } else if (result instanceof String) {
            // Case-insensitive: "TRUE" and "False" are accepted; "yes", "1" and the number 1 are
            // rejected.
            if ("true".equalsIgnoreCase((String)result)) {
                return Optional.of(Boolean.TRUE);
            } else if ("false".equalsIgnoreCase((String)result)) {
                return Optional.of(Boolean.FALSE);
            }
        }
        throw new JsonSchemaException("Expected boolean or translateable string" + " but got " + result.getClass()
            .getCanonicalName() + " for " + result);
    }

    private static Optional<String> getStringInternal(JSONObject object, String key) throws JsonSchemaException {
        if (!object.has(key)) {
            return Optional.empty();
        }
        Object result = object.get(key);
        // No conversion: the number 5 or true is rejected rather than turned into a string.
        if (result instanceof String) {
            return Optional.of((String)result);
        } else {
            throw new JsonSchemaException(
                "Expected String but got " + result.getClass().getCanonicalName() + " for " + result);
        }
    }
}
