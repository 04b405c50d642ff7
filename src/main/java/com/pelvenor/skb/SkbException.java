package com.pelvenor.skb;

import java.util.HashMap;
import java.util.Map;

public class SkbException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Every engine error code is BASE minus an offset. For example, ERROR_INVALID_PARAMETERS is
    * -80000 - 2 = -80002, and ERROR_EVALUATION_EXPIRED is -80000 - 101 = -80101. RESULT_FAILURE
    * (-1) and RESULT_SUCCESS (0) lie outside that range.
    */
   private static final int BASE = -80000;

   /**
    * The operation failed for unknown reasons
    */
   public static final int RESULT_FAILURE = -1;

   /**
    * SKB calls returned with no errors
    */
   public static final int RESULT_SUCCESS = 0;

   /**
    * An internal error occurred
    */
   public static final int ERROR_INTERNAL = BASE - 1;

   /**
    * Invalid parameters were passed to function
    */
   public static final int ERROR_INVALID_PARAMETERS = BASE - 2;

   /**
    * Operation is not supported by the current implementation
    */
   public static final int ERROR_NOT_SUPPORTED = BASE - 3;

   /**
    * Out of resources
    */
   public static final int ERROR_OUT_OF_RESOURCES = BASE - 4;

   /**
    * Buffer too small for all data
    */
   public static final int ERROR_BUFFER_TOO_SMALL = BASE - 5;

   /**
    * The format of an input buffer was invalid
    */
   public static final int ERROR_INVALID_FORMAT = BASE - 6;

   /**
    * An illegal operation was attempt to perform on the given object
    */
   public static final int ERROR_ILLEGAL_OPERATION = BASE - 7;

   /**
    * Illegal operation because object is in a bad state
    */
   public static final int ERROR_INVALID_STATE = BASE - 8;

   /**
    * An index or value is out of range
    */
   public static final int ERROR_OUT_OF_RANGE = BASE - 9;

   /**
    * Evaluation time has expired
    */
   public static final int ERROR_EVALUATION_EXPIRED = BASE - 101;

   /**
    * Failed to store key in key cache
    */
   public static final int ERROR_KEY_CACHE_FAILED = BASE - 102;

   /**
    * An invalid export key version was used
    */
   public static final int ERROR_INVALID_EXPORT_KEY_VERSION = BASE - 103;

   /**
    * Invalid export key
    */
   public static final int ERROR_INVALID_EXPORT_KEY = BASE - 104;

   /**
    * Codes with no entry here fall back to "Unknown error" in getErrorMessage. The raw code still
    * appears in the message and in getSkbResult.
    */
   private static final Map<Integer, String> ERROR_MESSAGE_MAP ;

   static {
      ERROR_MESSAGE_MAP = new HashMap<Integer, String>();
      ERROR_MESSAGE_MAP.put(RESULT_FAILURE, "FAILURE");
      ERROR_MESSAGE_MAP.put(ERROR_BUFFER_TOO_SMALL, "SKB Error: buffer too small");
      ERROR_MESSAGE_MAP.put(ERROR_EVALUATION_EXPIRED, "SKB Error: evaluation time has expired");
      ERROR_MESSAGE_MAP.put(ERROR_ILLEGAL_OPERATION, "SKB Error: illegal operation");
      ERROR_MESSAGE_MAP.put(ERROR_INTERNAL, "SKB Error: internal");
      ERROR_MESSAGE_MAP.put(ERROR_INVALID_EXPORT_KEY, "SKB Error: invalid export key");
      ERROR_MESSAGE_MAP.put(ERROR_INVALID_EXPORT_KEY_VERSION, "SKB Error: invalid export key version");
      ERROR_MESSAGE_MAP.put(ERROR_INVALID_FORMAT, "SKB Error: invalid format");
      ERROR_MESSAGE_MAP.put(ERROR_INVALID_PARAMETERS, "SKB Error: invalid parameters");
      ERROR_MESSAGE_MAP.put(ERROR_INVALID_STATE, "SKB Error: invalid state");
      ERROR_MESSAGE_MAP.put(ERROR_KEY_CACHE_FAILED, "SKB Error: key cache failed");
      ERROR_MESSAGE_MAP.put(ERROR_NOT_SUPPORTED, "SKB Error: not supported");
      ERROR_MESSAGE_MAP.put(ERROR_OUT_OF_RANGE, "SKB Error: out of range");
      ERROR_MESSAGE_MAP.put(ERROR_OUT_OF_RESOURCES, "SKB Error: out of resources");
   }

   private final int result;

   /**
    * Package-private, so code outside this package can catch this exception but not create it. A
    * result of -80005 gives the message "SKB Error: buffer too small (SKB result code: -80005)".
    */
   SkbException(int result) {
      super(getErrorMessage(result) + " (SKB result code: " + result + ")");
      this.result = result;
   }

   private static String getErrorMessage(int code) {
      if (!ERROR_MESSAGE_MAP.containsKey(code)) {
         return "Unknown error";
      }
      return ERROR_MESSAGE_MAP.get(code);
   }

   /**
    * Compare this value against the constants above rather than parsing the message text.
    */
   public int getSkbResult() {
      return result;
   }
}
