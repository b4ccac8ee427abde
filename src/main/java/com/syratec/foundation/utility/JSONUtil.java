package com.syratec.foundation.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read typed values from org.json objects and arrays, returning a default or
 * null instead of throwing on missing keys, null containers or type mismatches.
 */
public class JSONUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtil.class);


    private JSONUtil() { }

    /**
     * Retrieves Boolean value from the JSONObject. If no value found then default value is returned
     *
     * @param jsonObject    object we would like to retrieve value from.
     * @param keyName       key for the entry to be found.
     * @param defaultValue  value returned in case of any exception or invalid parameters.
     * @return boolean value from jsonObject if exists otherwise default value is returned.
     */
    public static boolean getBoolean(JSONObject jsonObject, String keyName, boolean defaultValue) {
        // A key mapped to JSONObject.NULL still passes has(), so it reaches the typed getter and
        // falls back to the default through the catch.
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return defaultValue;
        }
        try {
            return jsonObject.getBoolean(keyName);
        } catch (JSONException jsonException) {
            LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            return defaultValue;
        }
    }

    /**
     * Retrieves Boolean value from the JSONObject. If no value found then default value is returned
     * It doesn't log exception if swallowExceptionLogging is set.
     *
     * @param jsonObject    object we would like to retrieve value from.
     * @param keyName       key for the entry to be found.
     * @param defaultValue  value returned in case of any exception or invalid parameters.
     * @param swallowExceptionLogging flag whether to swallow logging of exceptions.
     * @return boolean value from jsonObject if exists otherwise default value is returned.
     */
    public static boolean getBoolean(JSONObject jsonObject, String keyName, boolean defaultValue, boolean swallowExceptionLogging) {
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return defaultValue;
        }
        try {
            return jsonObject.getBoolean(keyName);
        } catch (JSONException jsonException) {
            if (!swallowExceptionLogging) {
                LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            }
            return defaultValue;
        }
    }

    /**
     * Returns String value from JSONObject. If no value found then default value is returned.
     * It doesn't log exception if swallowExceptionLogging is set.
     *
     * @param swallowExceptionLogging flag whether to swallow logging of exceptions.
     * @return String
     */
    public static String getString(JSONObject jsonObject, String keyName, String defaultValue,
                                   boolean swallowExceptionLogging) {
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return defaultValue;
        }
        try {
            return jsonObject.getString(keyName);
        } catch (JSONException jsonException) {
            if (!swallowExceptionLogging) {
                LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            }
            return defaultValue;
        }
    }

    /**
     * Returns String value from JSONObject. If no value found then default value is returned
     *
     * @return String
     */
    public static String getString(JSONObject jsonObject, String keyName, String defaultValue) {
        return getString(jsonObject, keyName, defaultValue, false);
    }

    /**
     * Returns String value from JSONObject. If no value found then null is returned.
     *
     * @return String from json object if exists otherwise null is returned.
     */
    public static String getString(JSONObject jsonObject, String keyName) {
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return null;
        }
        try {
            // Unlike the typed getString, non-string values such as numbers or booleans are
            // returned in their toString form rather than rejected.
            Object entryObject = jsonObject.get(keyName);
            if (entryObject instanceof String) {
                return (String) entryObject;
            } else if (entryObject == null || JSONObject.NULL.equals(entryObject)) {
                // org.json holds a JSON null as JSONObject.NULL, whose text is "null".
                return null;
            } else {
                return entryObject.toString();
            }
        } catch (JSONException jsonException) {
            LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            return null;
        }
    }

    /**
     * Returns String list of matching values for the key from provided JSONArray
     *
     * @param jsonArray collection to process
     * @param keyName   key we would like to find
     * @return list of String
     */
    public static List<String> getStringList(JSONArray jsonArray, String keyName) {
        // A null array throws NullPointerException here, which the JSONException catch does not
        // handle.
        List<String> stringList = new ArrayList<>();
        JSONObject jsonObject = null;
        try {
            // The first element that is not an object or has a non-string value ends the loop;
            // values gathered so far are returned and later elements are skipped.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has(keyName)) {
                    stringList.add(jsonObject.getString(keyName));
                }
            }
        } catch (JSONException jsonException) {
            LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
        }
        return stringList;
    }

    /**
     * Returns Long Object from JSONObject. If no value found then default value is returned.
     * It doesn't log exception if swallowExceptionLogging is set.
     *
     * @return Long
     */
    public static Long getLong(JSONObject jsonObject, String keyName, Long defaultValue, 
            boolean swallowExceptionLogging) {
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return defaultValue;
        }
        try {
            // Accepts both numeric and numeric-string values, so "42" and 42 both yield 42L; other
            // types such as booleans return the default without logging.
            Object entryObject = jsonObject.get(keyName);
            if (entryObject instanceof Number) {
                return ((Number) entryObject).longValue();
            } else if (entryObject instanceof String) {
                return Long.parseLong((String) entryObject);
            } else {
                return defaultValue;
            }
        } catch (NumberFormatException nfe) {
            LOGGER.trace(getExceptionMsg(jsonObject, keyName), nfe);            
            return defaultValue;
        } catch (Exception e) {
            if (!swallowExceptionLogging) {
                LOGGER.error(getExceptionMsg(jsonObject, keyName), e);            
            }
            return defaultValue;
        }
    }

    /**
     * Returns Long Object from JSONObject. If no value found then default value is returned.
     * Exceptions are not logged.
     *
     * @return Long
     */
    public static Long getLong(JSONObject jsonObject, String keyName, Long defaultValue) {
        // This overload passes true, so errors are silent here, unlike getInteger and getString,
        // whose short overloads log.
        return getLong(jsonObject, keyName, defaultValue, true);
    }

    /**
     * Returns Long Object from JSONObject. If no value found then null is returned.
     * Exceptions are not logged.
     * 
     * @return Long
     */
    public static Long getLong(JSONObject jsonObject, String keyName) {
        return getLong(jsonObject, keyName, null);
    }

    /**
     * Returns Integer object from JSONObject. If no value found then default value is returned
     *
     * @return Integer
     */
    public static Integer getInteger(JSONObject jsonObject, String keyName, Integer defaultValue, 
            boolean swallowExceptionLogging) {
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return defaultValue;
        }
        try {
            // getInt also coerces numeric strings and truncates fractional numbers, so 3.9 reads
            // as 3.
            return jsonObject.getInt(keyName);
        } catch (JSONException jsonException) {
            if (!swallowExceptionLogging) {
                LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            }
            return defaultValue;
        }
    }

    /**
     * Returns Integer object from JSONObject. If no value found then default value is returned
     *
     * @return Integer
     */
    public static Integer getInteger(JSONObject jsonObject, String keyName, Integer defaultValue) {
        return getInteger(jsonObject, keyName, defaultValue, false);
    }

    /**
     * Returns Integer object from JSONObject. If no value found then null is returned.
     *
     * @return Integer from JSONObject if exists otherwise null
     */
    public static Integer getInteger(JSONObject jsonObject, String keyName) {
        return getInteger(jsonObject, keyName, null);
    }

    /**
     * <p>Returns integer from JSONObject by key. Returns default value when there is no such key</p>
     * It doesn't log exception if swallowExceptionLogging is set.
     *
     * @param jsonObject contains data of some value
     * @param keyName    name of the key where value is stored
     * @param defaultVal default value, that will be returned if method can't fount
     *                   value by given keyName
     * @param swallowExceptionLogging flag whether to swallow logging of exceptions.
     * @return integer from JSONObject. if can't find key in JSONObject returns
     *          default value
     */
    public static int getInt(JSONObject jsonObject, String keyName, int defaultVal, 
            boolean swallowExceptionLogging) {
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return defaultVal;
        }

        try {
            return jsonObject.getInt(keyName);
        } catch (JSONException jsonException) {
            if (!swallowExceptionLogging) {
                LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            }
            return defaultVal;
        }
    }

    /**
     * <p>Returns integer from JSONObject by key. Returns default value when there is no such key</p>
     * It logs exception on errors
     *
     * @param jsonObject contains data of some value
     * @param keyName name of the key where value is stored
     * @param defaultVal default value, that will be returned if method can't fount
     *        value by given keyName
     * @return integer from JSONObject. if can't find key in JSONObject returns default value
     */
    public static int getInt(JSONObject jsonObject, String keyName, int defaultVal) {
        return getInt(jsonObject, keyName, defaultVal, false);
    }


    /**
     * <p>Returns integer from JSONObject by key. Returns default value (-1) when there is no such key</p>
     *
     * @param jsonObject contains data of some value
     * @param keyName name of the key where value is stored
     * @return integer from JSONObject. if can't find key in JSONObject return -1
     */
    public static int getInt(JSONObject jsonObject, String keyName) {
        // -1 cannot be told apart from a stored value of -1.
        return getInt(jsonObject, keyName, -1);
    }
 
    public static JSONObject getJSONObject(JSONObject jsonObject, String keyName) {
        return getJSONObject(jsonObject, keyName, false);
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String keyName, 
            boolean swallowExceptionLogging) {
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return null;
        }
        try {
            return jsonObject.getJSONObject(keyName);
        } catch (JSONException jsonException) {
            if (!swallowExceptionLogging) {
                LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            }
            return null;
        }
    }

    public static JSONObject getJSONObjectByIndex(JSONArray jsonArray, int index){
        // Index bounds are checked first so an out-of-range index returns null without logging.
        if (jsonArray == null || (index >= jsonArray.length()) || (index <= -1)) {
            return null;
        }
        try {
            return jsonArray.getJSONObject(index);
        } catch (JSONException jsonException) {
            LOGGER.error(getExceptionMsg(jsonArray, index), jsonException);
            return null;
        }
    }

    /**
     * Returns Long values object form JSONArray. If no value is found then -1 is returned.
     * It returns at same indexes as from JSONArray
     *
     * @return Long[]
     */
    public static Long[] convertToLongsArray(JSONArray jsonArray) {
        // A null array throws NullPointerException; each slot that cannot be read becomes -1, so
        // positions stay aligned with the input.
        Long[] outValues = new Long[jsonArray.length()];
        for (int count = 0; count < outValues.length; count++) {
            outValues[count] = JSONUtil.getLongByIndex(jsonArray, count, -1L);
        }
        return outValues;
    }

    /**
     * Returns Long value at the index of JSONArray. If no value is found then defaultValue is returned
     *
     * @return Long
     */
    public static Long getLongByIndex(JSONArray jsonArray, int index, Long defaultValue){
        if (jsonArray == null || (index >= jsonArray.length()) || (index <= -1)) {
            return defaultValue;
        }
        try {
            Object value = jsonArray.get(index);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value instanceof String) {
                // A string such as "12" parses to 12L; unlike getLong, a bad string here is logged
                // at error level.
                return Long.parseLong((String) value);
            } else {
                return defaultValue;
            }
        } catch (NumberFormatException nfe) {
            LOGGER.error(getExceptionMsg(jsonArray, index), nfe);
            return defaultValue;
        } catch (JSONException jsonException) {
            LOGGER.error(getExceptionMsg(jsonArray, index), jsonException);
            return defaultValue;
        }
    }

    /**
     * Tries the value as a real array first, then falls back to parsing its string form, so both
     * [1,2] and "[1,2]" work.
     */
    public static JSONArray getJSONArrayFromString(JSONObject jsonObject, String keyOrJson){
        JSONArray array = null;
        if (jsonObject != null && jsonObject.has(keyOrJson)) {
            try {
                array = jsonObject.getJSONArray(keyOrJson);
            } catch (JSONException ignore){
                // not an array value; parsed from its string form below
            }
            if (array != null) {
                return array;
            }
            // If the value is neither an array nor a string holding array text, getJSONArray logs
            // and returns null.
            return getJSONArray(jsonObject, keyOrJson);
        }
        return array;
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String keyName){
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return null;
        }
        try {
            // The value must be a string holding array text; a real JSONArray value is not a
            // string and ends in the catch.
            String jsonString = jsonObject.getString(keyName);
            return new JSONArray(jsonString);
        } catch (JSONException jsonException) {
            LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
            return null;
        }
    }

    public static JSONArray getJSONArray(String jsonString){
        if (jsonString!= null) {
            try {
                return new JSONArray(jsonString);
            } catch (JSONException jsonException) {
                LOGGER.error("Failed to parse jsonString", jsonException);
                return null;
            }
        }
        return null;
    }

    public static Map<Long, Long> getJSONArrayAsMapOfLong(JSONObject jsonObject, String keyName) {
        // The map is always non-null; on a bad element the entries read before it are kept.
        // Duplicates collapse, so [5,5,7] gives {5=5, 7=7}.
        Map<Long, Long> map = new ConcurrentHashMap<>();
        if (jsonObject == null || !jsonObject.has(keyName)) {
            return map;
        }
        try {
            JSONArray jsonList = jsonObject.getJSONArray(keyName);
            Long element;
            for (int i = 0; i < jsonList.length(); i++) {
                element = jsonList.getLong(i);
                map.put(element, element);
            }
        } catch (JSONException jsonException) {
            LOGGER.error(getExceptionMsg(jsonObject, keyName), jsonException);
        }
        return map;
    }

    // Converts a Long to its JSON String form; null stays null
    public static String convertToJSONString(Long longParam) {
        return longParam == null ? null : longParam.toString();
    }

    /**
     * Returns true if {@link JSONArray} is null or empty.
     */
    public static boolean isEmpty(JSONArray jsonArray) {
        return jsonArray == null || jsonArray.length() == 0;
    }

    /**
     * Returns true if {@link JSONObject} is null or empty.
     */
    public static boolean isEmpty(JSONObject jsonObject) {
        return jsonObject == null || jsonObject.length() == 0;
    }

    /**
     * The whole object is written into the message, so any value in it ends up in the log.
     */
    private static String getExceptionMsg(JSONObject jsonObject, String keyName) {
        return String.format("Exception in extracting key[%s] from json object:%s",
                keyName, jsonObject);
    }

    private static String getExceptionMsg(JSONArray jsonArray, int index) {
        return String.format("Exception in extracting entry[%d] from jsonArray object:%s",
                index, jsonArray);
    }
}
