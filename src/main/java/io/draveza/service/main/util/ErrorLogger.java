package io.draveza.service.main.util;

import io.draveza.service.main.EventDispatcher;
import io.draveza.service.main.model.EventData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Static error reporter. Every public method catches its own exceptions, so reporting never throws
 * into the caller.
 */
public class ErrorLogger {
	
	/**
	 * Maps each distinct exception string to an index assigned in order of first sight. It is
	 * created on first use and may stay null.
	 */
	private static HashMap<String, Integer> errorTypeMap = null;
	private static int errorCount = 0;

	public static void clearErrorState() {
		if( errorTypeMap != null )
			errorTypeMap.clear();
		errorCount = 0;
	}
    
	public static void reportSendFailure(int sendResultCode, String errorCause) {
        try {
            String uploadFailType = errorCause + "::" + sendResultCode;
            EventData data = new EventData("SEND_FAIL_TYPE", uploadFailType);
            EventDispatcher.getInstance().sendMessage(13, data);
        } catch (Exception e) {
            //NOOP
        }
	}
	
	public static void reportError( String occurPoint, Exception exception ){
		try {
            // at most seven errors are reported until the state is cleared
            if( errorCount > 6 ) return;
            errorCount++;
            // The counter rises before the enabled check, so reports dropped while the dispatcher
            // is disabled still use up the seven slots.
            if( ! EventDispatcher.isEnabled() ) return;
            String errorType = exception.toString();
            if( errorTypeMap==null ) errorTypeMap = new HashMap<String, Integer>();
            String code;
            if( errorTypeMap.containsKey(errorType) ){
                code = errorTypeMap.get(errorType)+"";
            } else {
                // A new type gets the current map size, so the first distinct error is 0 and the
                // second is 1. Indices start again from 0 once takeErrorTable clears the map.
                int size = errorTypeMap.size();
                errorTypeMap.put(errorType, size);
                code = size+"";
            }
			EventData data = new EventData( occurPoint, code );
			EventDispatcher.getInstance().sendMessage(13, data);
		} catch (Exception e) {
			//NOOP
		}
	}
	
	public static void reportCrash( Throwable e ){
		try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter( stringWriter );
            e.printStackTrace( printWriter );
            // Closing flushes the writer, so the trace is complete before the buffer is read.
            printWriter.close();
			String reason = CommonUtil.escapeJs(stringWriter.toString());
            EventData data = new EventData("CRITICAL_ERROR", reason);
			if( EventDispatcher.isEnabled() ) EventDispatcher.getInstance().sendMessage(13, data);
		} catch (Exception e2) {
				//NOOP
		}
	}

    public static EventData takeErrorTable(){
        EventData data = null;
        try {
            if( errorTypeMap != null && !errorTypeMap.isEmpty() ){
                // The table is the map's toString form, e.g. {java.lang.NullPointerException=0}.
                // It is cleared once taken; returns null when nothing has been recorded.
                data = new EventData("TABLE", errorTypeMap.toString());
                errorTypeMap.clear();
            }
        } catch (Exception e) {
            // NOOP
        } catch (Throwable e2) {
            // NOOP
        }
        return data;
    }

}
