/*
 * Builds one HTTP request from a server URI and an ordered list of key/value parameters, runs it
 * on a new thread and hands the result to an Android Handler as a Bundle. A GET puts the
 * parameters into the query string. Any other request method writes them, together with any file
 * contents, as a multipart form body. startParsingData decodes the response as text in the given
 * charset, while startDownloadFile keeps it as raw bytes. Both set the shared handler and the
 * mConnecting flag, which the worker thread clears after posting its message.
 */
package com.velderex.openweather;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Network
{
    /**
     * Connect timeout in milliseconds (10 seconds). setConnectTimeout bounds only establishing the
     * connection, not reading the response.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    public static final String GET = "GET";
    public static final String POST = "POST";

    public static final String EUC_KR = "euc-kr";
    public static final String UTF_8 = "utf-8";

    /**
     * Bundle keys of each result message: HANDLER_MSG_KEY holds a boolean that is true when data
     * is non-null, HANDLER_MSG_KEY_TAG holds the caller's tag or null, and HANDLER_MSG_KEY_DATA
     * holds a String for parsing or a byte array for downloads.
     */
    public static final String HANDLER_MSG_KEY = "result";
    public static final String HANDLER_MSG_KEY_TAG = "tag";
    public static final String HANDLER_MSG_KEY_DATA = "datas";

    /**
     * Kept in insertion order and across requests until clearParameter. A duplicate key is added
     * again and sent twice.
     */
    private ArrayList<Parameter> mParameterList = new ArrayList<Parameter>();

    private String mServerDomain;
    private String mServerFolder;
    private String mServerFile;

    private Handler mResultHandler;
    /**
     * True from a start call until its worker thread has posted its message. It is volatile so
     * other threads see the worker's write.
     */
    private volatile boolean mConnecting;

    /**
     * The three parts are joined with no separator, so any slashes must already be in them.
     */
    public void setServerUri(String serverdomain, String serverfolder, String serverfile)
    {
        mServerDomain = serverdomain;
        mServerFolder = serverfolder;
        mServerFile = serverfile;
    }

    public void setParameter(String key, String value)
    {
        mParameterList.add(new Parameter(key, value));
    }

    /**
     * Builds an indexed key, e.g. key "ids" with number 2 gives "ids[2]".
     */
    public void setParameter(String key, int number, String value)
    {
        mParameterList.add(new Parameter(key+"["+number+"]", value));
    }

    /**
     * With file true, value is a local file path whose contents are uploaded as a multipart part.
     * In a GET the flag is not checked and the path is sent as a plain value.
     */
    public void setParameter(String key, String value, boolean file)
    {
        mParameterList.add(new Parameter(key, value, file));
    }

    public void clearParameter()
    {
        mParameterList.clear();
    }

    public boolean isConnecting()
    {
        return mConnecting;
    }

    private HttpURLConnection doRequest(String encodingtype, String requesttype) throws Exception
    {
        String serverurl = mServerDomain + mServerFolder + mServerFile;
        ArrayList<Parameter> parameterlist = mParameterList;

        HttpURLConnection conn;
        // Chosen by reference comparison, so the GET branch runs when Network.GET or the same
        // interned literal is passed. Every other value, POST included, builds a multipart body.
        if(requesttype == Network.GET)
        {
            String divide = "?";
            int size = parameterlist.size();
            for(int i = 0; i < size; i++)
            {
                Parameter entry = parameterlist.get(i);

                // Every value is URL-encoded as UTF-8: "café" gives "caf%C3%A9" and "a b&c" gives
                // "a+b%26c". Plain letters and digits stay as they are.
                String value = URLEncoder.encode(entry.mValue, Network.UTF_8);

                // The first parameter is preceded by "?" and each later one by "&", so q=Seoul
                // then units=metric give "?q=Seoul&units=metric". Keys are appended without
                // encoding.
                serverurl += divide + entry.mKey + "=" + value;
                divide = "&";
            }

            URL url = new URL(serverurl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setRequestMethod(requesttype);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        else
        {
            final String lineend = "\r\n";
            final String twohyphens = "--";
            // Each part opens with CRLF, "--", the boundary and CRLF. The body ends with CRLF,
            // "--", the boundary, "--", CRLF, matching the boundary declared in the Content-Type
            // header.
            final String boundary = "*****";

            URL url = new URL(serverurl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod(requesttype);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Getting the output stream connects, so every request property must already be set
            // above.
            BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());

            int size = parameterlist.size();
            for(int i = 0; i < size; i++)
            {
                Parameter entry = parameterlist.get(i);

                if(entry.mFile)
                {
                    bos.write((lineend + twohyphens + boundary + lineend).getBytes());
                    // The file part's name is the key and its filename is the path exactly as
                    // given, followed directly by the raw file bytes.
                    bos.write(("Content-Disposition: form-data; name=\"" + entry.mKey + "\"; filename=\"" + entry.mValue + "\"" + lineend).getBytes());
                    bos.write(("Content-Type: application/octet-stream" + lineend + lineend).getBytes());
                    // An empty path sends the part headers with an empty body instead of opening a
                    // file.
                    if(entry.mValue.length() > 0)
                    {
                        FileInputStream fis = new FileInputStream(entry.mValue);
                        // available() only sizes the buffer, falling back to 1024 bytes when it
                        // reports 0. The loop copies chunks until read returns no bytes.
                        int datasize = fis.available();
                        if(datasize <= 0)
                        {
                            datasize = 1024;
                        }
                        byte[] data = new byte[datasize];
                        int read = fis.read(data, 0, datasize);
                        while(read > 0)
                        {
                            bos.write(data, 0, read);
                            read = fis.read(data, 0, datasize);
                        }
                        fis.close();
                    }
                }
                else
                {
                    bos.write((lineend + twohyphens + boundary + lineend).getBytes());
                    // A text part is a header, a blank line, then the value as UTF-8 whatever
                    // encodingtype is. Headers use the platform default charset through
                    // getBytes().
                    bos.write(("Content-Disposition: form-data; name=\"" + entry.mKey + "\"" + lineend + lineend).getBytes());
                    bos.write(entry.mValue.getBytes(Network.UTF_8));
                }
            }

            bos.write((lineend + twohyphens + boundary + twohyphens + lineend).getBytes());

            bos.flush();
            // Closing completes the body before the caller reads the response from the returned
            // connection.
            bos.close();
        }

        return conn;
    }

    /**
     * Returns the whole response decoded with encodingtype, or null on any exception. That
     * includes an HTTP error status, which makes getInputStream throw.
     */
    private String doParsing(String encodingtype, String requesttype)
    {
        try
        {
            HttpURLConnection conn = doRequest(encodingtype, requesttype);
            InputStream is = conn.getInputStream();

            StringBuffer b = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, encodingtype));
            // Appends one char at a time until end of stream, with the BufferedReader batching the
            // reads from the socket.
            for(int ch; (ch = br.read()) != -1; b.append((char)ch));

            is.close();
            conn.disconnect();

            return b.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns at once, and the result arrives later as a Message on handler with a null tag. The
     * handler field is shared, so a second start before this worker posts sends both results to
     * the newer handler.
     */
    public void startParsingData(String encodingtype, String requesttype, Handler handler)
    {
        mResultHandler = handler;
        mConnecting = true;

        ParsingThread thread = new ParsingThread(encodingtype, requesttype, null);
        thread.start();
    }

    public void startParsingData(String encodingtype, String requesttype, String tag, Handler handler)
    {
        mResultHandler = handler;
        mConnecting = true;

        ParsingThread thread = new ParsingThread(encodingtype, requesttype, tag);
        thread.start();
    }

    private byte[] downloadFile(String encodingtype, String requesttype)
    {
        try
        {
            HttpURLConnection conn = doRequest(encodingtype, requesttype);
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // available() only sizes the buffer (1024 when it reports 0). The whole body
            // accumulates in memory until read returns -1.
            int datasize = is.available();
            if(datasize <= 0)
            {
                datasize = 1024;
            }
            byte[] data = new byte[datasize];
            for(int read; (read = is.read(data)) != -1;)
            {
                bos.write(data, 0, read);
            }
            byte[] result = bos.toByteArray();

            bos.close();
            is.close();
            conn.disconnect();

            return result;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public void startDownloadFile(String encodingtype, String requesttype, Handler handler)
    {
        mResultHandler = handler;
        mConnecting = true;

        DownloadThread thread = new DownloadThread(encodingtype, requesttype, null);
        thread.start();

    }

    public void startDownloadFile(String encodingtype, String requesttype, String tag, Handler handler)
    {
        mResultHandler = handler;
        mConnecting = true;

        DownloadThread thread = new DownloadThread(encodingtype, requesttype, tag);
        thread.start();
    }

    /**
     * One form field. When mFile is true, mValue is a file path rather than the value itself.
     */
    private class Parameter
    {
        public String mKey;
        public String mValue;
        public boolean mFile;

        public Parameter(String key, String value)
        {
            mKey = key;
            mValue = value;
            mFile = false;
        }

        public Parameter(String key, String value, boolean file)
        {
            mKey = key;
            mValue = value;
            mFile = file;
        }
    }

    /**
     * Encoding, method and tag are fixed at construction. The URI and parameter list are read from
     * the outer Network only when run executes.
     */
    class ParsingThread extends Thread
    {
        private String mEncodingType;
        private String mRequestType;
        private String mTag;

        public ParsingThread(String encodingtype, String requesttype, String tag)
        {
            mEncodingType = encodingtype;
            mRequestType = requesttype;
            mTag = tag;
        }

        @Override
        public void run()
        {
            String data = doParsing(mEncodingType, mRequestType);

            // The message is sent before mConnecting is cleared, so code that handles it may still
            // see isConnecting() return true.
            Message msg = mResultHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean(HANDLER_MSG_KEY, data != null);
            bundle.putString(HANDLER_MSG_KEY_TAG, mTag);
            bundle.putString(HANDLER_MSG_KEY_DATA, data);
            msg.setData(bundle);

            mResultHandler.sendMessage(msg);
            mConnecting = false;
        }
    }

    /**
     * Same flow as ParsingThread, but the data goes into the Bundle as a byte array.
     */
    class DownloadThread extends Thread
    {
        private String mEncodingType;
        private String mRequestType;
        private String mTag;

        public DownloadThread(String encodingtype, String requesttype, String tag)
        {
            mEncodingType = encodingtype;
            mRequestType = requesttype;
            mTag = tag;
        }

        @Override
        public void run()
        {
            byte[] data = downloadFile(mEncodingType, mRequestType);

            Message msg = mResultHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean(HANDLER_MSG_KEY, data != null);
            bundle.putString(HANDLER_MSG_KEY_TAG, mTag);
            bundle.putByteArray(HANDLER_MSG_KEY_DATA, data);
            msg.setData(bundle);

            mResultHandler.sendMessage(msg);
            mConnecting = false;
        }
    }
}
