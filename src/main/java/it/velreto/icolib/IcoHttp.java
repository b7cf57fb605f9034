/*
 * Runs one HTTP request at a time on a background RequestThread and leaves the status, response
 * code, message, body and an error code in fields that the caller polls. The caller sets the
 * method and timeouts and, through SetRequestData by registered id, a body; it then calls Request,
 * which starts the thread. The thread reads those settings from its owner, writes its results
 * back, and at the end resets the input parameters and clears the running flag. Abort sets the
 * abort flag to -1, which the thread checks between steps and about once a second while reading. A
 * new Request detaches the previous thread, so that thread's late results are dropped.
 */
package it.velreto.icolib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class IcoHttp {

    private static boolean m_IsDisabledSSLCertificateChecking = false;
    /**
     * Read timeout in seconds, multiplied by 1000 when applied. A value of 0 is applied as 1 ms,
     * not as "no timeout".
     */
    private int m_DataTransferTimeout;
    /**
     * Registration of this object in IcoApp's object table. Its jid is the id that SetRequestData
     * looks this object up by.
     */
    private IcoNativeObject m_IcoObj;
    private String m_Method;
    /**
     * The thread of the latest Request. Older threads are detached through setOwner(null) rather
     * than stopped.
     */
    private RequestThread m_Request;
  
    private byte[] m_RequestData;
    /**
     * Connect timeout in seconds, with the same 0-to-1 ms mapping as the read timeout.
     */
    private int m_RequestTimeout;
    private byte[] m_Response;
    private int m_ResponseCode;
    /**
     * 0 means no error, 1 means "REQUEST TIMEOUT", and 2 covers connection failure, abort and no
     * network. The text goes in m_ResponseMessage.
     */
    private int m_ResponseErrorCode;
    private String m_ResponseMessage;
    /**
     * -1 means an abort was requested; Init and Request set it back to 0.
     */
    private int m_ThreadAbortRequest;
    private int m_ThreadRunning;
    /**
     * Stays -1 until the thread starts reading a body, then counts the bytes received.
     */
    private int m_TotalBytesRead;
    private String m_Url;
  
    public IcoHttp() {
        Init();
    }
  
    private static void IcoDisableSSLCertificateChecking() {
      
        if (m_IsDisabledSSLCertificateChecking) {
          
 
            return;        
          
        }
      
        TrustManager[] icoTrustAllCerts = new TrustManager[] {
          
            new X509TrustManager() {
              
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                  // Not verifying
                  
                }
              
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    // Not verifying
                  
                }
              
                public X509Certificate[] getAcceptedIssuers() {
                  
                    return null;
                  
                }
            }
          
        };
      
        SSLContext sc;
      
        // Install the all-trusting trust manager
      
        try {
          
            sc = SSLContext.getInstance("TLS");
            sc.init(null, icoTrustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            m_IsDisabledSSLCertificateChecking = true;
          
            return;
        
        } catch (KeyManagementException e) {
          
            e.printStackTrace();
          
            return;
        
        } catch (NoSuchAlgorithmException e) {
          
            e.printStackTrace();
            return;
        }
      
    }
  
    public static boolean IsDisabledSSLCertificateChecking() {
      
        return m_IsDisabledSSLCertificateChecking;
      
    }
  
    // Copies the request body into the IcoHttp registered under the given id
  
    public static synchronized void SetRequestData(int jid, ByteBuffer data) {
      
        // An id that isn't registered, or that belongs to a non-IcoHttp object, is ignored without
        // any error.
        Object object = IcoApp.iMain_GetJavaObj(jid);
      
        if (object == null) {
          
            // Object not found
          
            return;
        
        }
      
        if (object instanceof IcoHttp) {
          
            IcoHttp http = (IcoHttp) object;
          
            ((Buffer) data).rewind();
          
            // The copy always spans from index 0 to the limit, whatever the buffer's position was,
            // because of the rewind above. A buffer with limit 10 becomes a 10-byte body. The body
            // is used once, since ResetInputParams clears it after each request.
            http.m_RequestData = new byte[data.limit()];
            data.get(http.m_RequestData, 0, data.limit());
          
        }
      
    }
  
    public synchronized void Abort() {
      
        // Only sets the flag. The thread notices it at its next check, which can be up to about a
        // second later, or after a blocking read returns or times out.
        SetThreadAbortRequest(-1);
      
    }
  
    public synchronized int GetErrorCode() {
      
        return m_ResponseErrorCode;
      
    }
  
    public int GetJID() {
      
        return m_IcoObj.jid;
      
    }
  
    public synchronized byte[] GetResponse() {
      
        return m_Response;
      
    }
  
    public synchronized int GetResponseCode() {
      
        return m_ResponseCode;
      
    }
  
    public synchronized String GetResponseMessage() {
      
        return m_ResponseMessage;
      
    }
  
    public synchronized int GetThreadAbortRequest() {
      
        return m_ThreadAbortRequest;
      
    }
  
    // -1 while the request thread is alive, otherwise the stored running flag
  
    public synchronized int GetThreadRunning() {
      
        // Liveness is checked directly because Request never sets m_ThreadRunning to -1. Once the
        // thread ends, its last step stores 0.
        if (m_Request != null && m_Request.isAlive()) {
          
            return -1;
          
        }
      
        return m_ThreadRunning;
      
    }
  
    public void IcoDelete() {
      
        // The thread is not stopped here. Its connection is released and the reference dropped,
        // but the thread still holds this object as owner.
        if (m_IcoObj != null) {
            m_IcoObj.destroy();
            m_IcoObj = null;
        }
      
        m_Method = null;
      
        m_RequestData = null;
      
        m_Response = null;
      
        m_ResponseMessage = null;
      
        if (m_Request != null) {
          
            m_Request.releaseConnection();
            m_Request = null;
          
        }
      
        m_Url = null;
      
    }
  
    /**
     * Registers this object first so that its jid is valid, then sets defaults. A response code of
     * -1 means no response has been received yet.
     */
    public void Init() {
      
        m_IcoObj = new IcoNativeObject();
        m_IcoObj.jid = IcoApp.iMain_AddJavaObj(this);
        m_IcoObj.setDebugName(toString());
      
        ResetInputParams();
      
        SetThreadAbortRequest(0);
      
        SetThreadRunning(0);
      
        m_Response = null;
      
        m_ResponseCode = -1;
        m_ResponseMessage = null;
      
        m_ResponseErrorCode = 0;
      
        m_Request = null;
      
        m_TotalBytesRead = -1;
      
    }
  
    // Does the request on another thread, create a child thread
  
    public void Request(String url) {
      
        // With no connectivity, no thread is started. Error 2 is set at once, and the same reset
        // the thread would do at its end is applied.
        if (NetworkUtil.isConnected(IcoApp.iMain_GetApplicationContext())) {
          
            if (m_Request != null) {
                // After this, any access to owner in the old thread's try block throws a
                // NullPointerException. Its catch blocks and final reset return early when owner
                // is null, so the old thread never overwrites the new request's fields.
                m_Request.setOwner(null);
            }
          
            m_Request = new RequestThread(this);
          
            // Cleared before start, so an Abort aimed at an earlier request doesn't end this one.
            SetThreadAbortRequest(0);
          
            m_Url = url;
          
            m_Response = null;
          
            // An empty message marks a request in progress; null means no request has been made
            // since Init.
            m_ResponseMessage = "";
          
            m_ResponseErrorCode = 0;
          
            m_Request.start(); // spin off new thread and request
          
        } else {
          
            m_Response = null;
          
            m_ResponseMessage = "CONNECTION FAILED";
            m_ResponseErrorCode = 2;
          
            SetThreadAbortRequest(0);
          
            ResetInputParams();
          
            SetThreadRunning(0);
          
        }
      
    }
  
    public void ResetInputParams() {
      
        // Defaults are GET, no body, a 30 s connect timeout and a 20 s read timeout. They are
        // restored after every request, so each setting applies to one request only.
        m_Method = "GET";
      
        m_RequestData = null;
      
        m_RequestTimeout = 30;
      
        m_DataTransferTimeout = 20;
      
        m_TotalBytesRead = -1;
      
    }
  
    public synchronized void SetDataTransferTimeout(int timeout) 
    {
      
        m_DataTransferTimeout = timeout;
      
    }
  
    public synchronized void SetMethod(String method) {
      
        m_Method = method;
      
    }
  
    public synchronized void SetRequestTimeout(int timeout) {
      
        m_RequestTimeout = timeout;
      
    }
  
    public synchronized void SetThreadAbortRequest(int flag) {
      
        m_ThreadAbortRequest = flag;
      
    }

    public synchronized void SetThreadRunning(int flag) {

        m_ThreadRunning = flag;

    }

    private class RequestThread extends Thread {

        private IcoHttp owner = null;
        private HttpURLConnection connection = null;

        public RequestThread(IcoHttp owner) {

            setOwner(owner);

        }

        /**
         * Disconnects the connection the thread is using, if it has opened one yet.
         */
        public void releaseConnection() {

            if (connection != null)
                connection.disconnect();
            connection = null;

        }

        public void setOwner(IcoHttp owner) {

            this.owner = owner;

        }

        public void onStart(int state) {

        }

        @Override
        public void run() {

            // An empty hook, called with -1 before any work starts.
            onStart(-1);

            byte[] readBuffer;
            int readBytes;
            int totalBytes = 0;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            ByteArrayOutputStream output = null;
            long currentTimeToCheck, previousTimeToCheck;

            try {

                // The owner's fields are read directly, without its lock, at the moment each step
                // runs.
                URL url = new URL(owner.m_Url);
                connection = (HttpURLConnection)url.openConnection();

                // Abort checks sit before each blocking stage: setup, body upload, connect and
                // reading.
                if (owner.GetThreadAbortRequest() == -1)
                    throw new RequestAbortException(99);

                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setUseCaches(false);
                connection.setDoInput(true);

                // Seconds are converted to milliseconds, so 30 becomes 30000. A 0 would mean an
                // infinite wait to HttpURLConnection, so it is sent as 1 ms instead.
                if (owner.m_RequestTimeout == 0) {
                    connection.setConnectTimeout(1);
                } else {
                    connection.setConnectTimeout(owner.m_RequestTimeout * 1000);
                }
                if (owner.m_DataTransferTimeout == 0) {
                    connection.setReadTimeout(1);
                } else {
                    connection.setReadTimeout(owner.m_DataTransferTimeout * 1000);
                }

                connection.setRequestMethod(owner.m_Method);

                if (owner.GetThreadAbortRequest() == -1)
                    throw new RequestAbortException(99);

                // A body switches the connection to output mode and is written before connect.
                // Opening the output stream already sends the request.
                if (owner.m_RequestData != null) {

                    connection.setDoOutput(true);
                    outputStream = connection.getOutputStream();
                    outputStream.write(owner.m_RequestData);
                    outputStream.close();

                }

                if (owner.GetThreadAbortRequest() == -1)
                    throw new RequestAbortException(99);

                connection.connect();

                // Reading the response code makes the connection send the request and wait for the
                // status line, bounded by the timeouts.
                owner.m_ResponseCode = connection.getResponseCode();
                owner.m_ResponseMessage = connection.getResponseMessage();

                // A known length sizes the buffer exactly, so 1000 bytes gives a 1000-byte buffer.
                // An unknown length (-1) gives a 4096-byte buffer. A length of 0 skips the loop
                // and yields an empty body.
                totalBytes = connection.getContentLength();
                inputStream = connection.getInputStream();
                readBuffer = new byte[totalBytes < 0 ? 4096 : totalBytes]; // -1: no length, read to the end
                output = new ByteArrayOutputStream();

                owner.m_Response = null;
                // This is the field of the IcoHttp that created the thread, which is the same
                // object as owner unless the thread has been detached.
                m_TotalBytesRead = 0;

                // the abort flag is checked at most once a second while reading
                previousTimeToCheck = Calendar.getInstance().getTimeInMillis();
                // With a known length, totalBytes counts down to 0: 1000 minus a 600-byte read
                // leaves 400, and a later 400-byte read ends the loop. With an unknown length, it
                // only grows more negative (-1, then -4097, and so on) until read returns -1.
                while (totalBytes != 0) {
                    readBytes = inputStream.read(readBuffer);

                    // A stream that ends early against an announced length is reported as
                    // "CONNECTION FAILED" by the IOException handler.
                    if (readBytes < 0 && totalBytes > 0)
                        throw new IOException("stream ended before the announced length");
                    if (readBytes < 0)
                        break;

                    if (readBytes > 0) {
                        output.write(readBuffer, 0, readBytes);
                        m_TotalBytesRead += readBytes;
                        totalBytes -= readBytes;
                    }

                    // Clock checks keep abort polling to about once per second, rather than once
                    // per read.
                    currentTimeToCheck = Calendar.getInstance().getTimeInMillis();
                    if ((currentTimeToCheck - previousTimeToCheck) > 1000) {

                        if (owner.GetThreadAbortRequest() == -1)
                            throw new RequestAbortException(99);

                        previousTimeToCheck = Calendar.getInstance().getTimeInMillis();

                    }

                }

                // The body is published only once it has been read in full, so a partial read
                // leaves m_Response null.
                owner.m_Response = output.toByteArray();

                // An abort that arrives after the body is complete still discards it: the handler
                // below sets m_Response back to null.
                if (owner.GetThreadAbortRequest() == -1)
                    throw new RequestAbortException(99);

            } catch (SocketTimeoutException e) {

                // This handler must stay ahead of the IOException one, because
                // SocketTimeoutException is a subclass of IOException.
                if (owner == null) // left behind by a newer Request()
                    return;
                owner.m_Response = null;
                owner.m_ResponseMessage = "REQUEST TIMEOUT";
                owner.m_ResponseErrorCode = 1;

            } catch (IOException e) {

                if (owner == null)
                    return;
                owner.m_Response = null;
                owner.m_ResponseMessage = "CONNECTION FAILED";
                owner.m_ResponseErrorCode = 2;

            } catch (RequestAbortException rae) {

                if (owner == null)
                    return;
                // Only code 99 writes abort results, and every throw in run uses 99.
                if (rae.code == 99) {

                    owner.m_Response = null;
                    owner.m_ResponseMessage = "REQUEST ABORTED";
                    owner.m_ResponseErrorCode = 2;

                }

            } catch (Exception e) {

                if (owner == null)
                    return;
                owner.m_Response = null;
                owner.m_ResponseMessage = "CONNECTION FAILED";
                owner.m_ResponseErrorCode = 2;

            } finally {

                // Closes whatever was opened and ignores errors from closing, so a close failure
                // never replaces the recorded outcome.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (output != null)
                        output.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (Exception e) {
                }

            }

            // Every outcome of a thread that is still attached ends here: input parameters are
            // reset and the running flag is set to 0.
            if (owner == null)
                return;
            owner.ResetInputParams();

            owner.SetThreadRunning(0);

        }

    }
}
