/*
 * Runs HTTP requests through httpclient using its own socket factories. executeForString decodes
 * what executeForBytes returns. executeForBytes applies the SdkConfig timeouts, builds a fresh
 * client for each call, rejects any non-2xx status, and closes both the response and the client in
 * finally blocks. createHeadClient builds its client on the same static SOCKET_FACTORIES registry
 * but returns it unclosed. The factories open plain or TLS sockets, report connect timeouts as
 * InterruptedIOException, and check host names after the handshake.
 */
package com.obratix.android.api.asynchttp;

import android.content.Context;

import com.obratix.android.api.SdkConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求执行：HEAD 探测用的客户端，以及按 SdkConfig 超时执行请求并取回响应体。
 * Android（及 android-all）自带旧版 org.apache.http.conn.ssl / ConnectTimeoutException，与 httpclient 4.5
 * 的同名类冲突，所以连接工厂由本类提供，不经过 SSLConnectionSocketFactory，连接超时也不交给 httpclient 包装。
 */
public class HttpManager {

    /**
     * 用于 HEAD 探测的客户端。HEAD 响应没有响应体，连接在 execute 返回时即释放，单连接足够。
     */
    public static HttpClient createHeadClient(int connectTimeout, int soTimeout) {
        // Each call gets a new BasicHttpClientConnectionManager, which holds at most one
        // connection. connectTimeout also bounds the wait for that connection.
        return HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES))
                .setDefaultRequestConfig(requestConfig(connectTimeout, soTimeout))
                .build();
    }

    /**
     * 执行请求并按 UTF-8 返回响应体。网络失败抛 IOException，非 2xx 状态抛 HttpException，
     * BaseApiRequest 据此切换域名。
     */
    public static String executeForString(Context context, HttpUriRequest request)
            throws HttpException, IOException {
        // Always decodes as UTF-8, whatever charset the response declares. A response with no
        // entity yields "".
        return new String(executeForBytes(context, request), "UTF-8");
    }

    /**
     * 同 executeForString，返回原始字节（图片）。
     */
    public static byte[] executeForBytes(Context context, HttpUriRequest request)
            throws HttpException, IOException {
        // SdkConfig's static fields are read on every call, so changed timeouts apply from the
        // next request onward.
        RequestConfig config = requestConfig(SdkConfig.connectTimeout, SdkConfig.soTimeout);
        // A config already set on the request is kept. Requests that are not HttpRequestBase fall
        // back to the client default set below.
        if (request instanceof HttpRequestBase && ((HttpRequestBase) request).getConfig() == null) {
            ((HttpRequestBase) request).setConfig(config);
        }
        // Nothing is pooled between calls. The outer finally closes this client even when execute
        // throws.
        CloseableHttpClient client = HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES))
                .setDefaultRequestConfig(config)
                .build();
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                int status = response.getStatusLine().getStatusCode();
                // 200 through 299 pass, while 199 or 300 throw. The message contains only the
                // path, so the query string stays out of it.
                if (status < 200 || status >= 300) {
                    throw new HttpException("HTTP " + status + " " + request.getURI().getPath());
                }
                HttpEntity entity = response.getEntity();
                // Returns an empty array rather than null when there is no entity.
                return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            } finally {
                // The inner finally runs first, so the response is closed before its client.
                response.close();
            }
        } finally {
            client.close();
        }
    }

    private static RequestConfig requestConfig(int connectTimeout, int soTimeout) {
        // RequestConfig takes milliseconds. The socket timeout bounds each wait for data, not the
        // whole transfer.
        return RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(soTimeout)
                .build();
    }

    /**
     * Keys must match the URI scheme; a request with any other scheme has no factory.
     */
    private static final Registry<ConnectionSocketFactory> SOCKET_FACTORIES =
            RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new SocketFactory(false))
                    .register("https", new SocketFactory(true))
                    .build();

    /**
     * 普通/TLS 连接。TLS 用平台默认的 SSLSocketFactory 与主机名校验；连接超时改抛
     * InterruptedIOException（仍是 IOException），以免 httpclient 去构造旧版 ConnectTimeoutException。
     */
    private static class SocketFactory implements LayeredConnectionSocketFactory {
        /**
         * Decides whether connectSocket adds TLS on top of the connected TCP socket.
         */
        private final boolean tls;

        SocketFactory(boolean tls) {
            this.tls = tls;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            // Returns an unconnected plain socket; TLS is layered on after connect.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                // Per Socket.connect, a timeout of 0 waits indefinitely.
                sock.connect(remoteAddress, connectTimeout);
            } catch (IOException e) {
                // Closed before rethrowing, so a failed attempt does not keep the socket open.
                sock.close();
                // Only a SocketTimeoutException, or a ConnectException whose message is exactly
                // "Connection timed out", becomes InterruptedIOException. Other errors, such as
                // connection refused, are rethrown unchanged. The original exception is kept as
                // the cause.
                if (e instanceof SocketTimeoutException
                        || (e instanceof ConnectException && "Connection timed out".equals(e.getMessage()))) {
                    InterruptedIOException timeout = new InterruptedIOException(host + " " + e.getMessage());
                    timeout.initCause(e);
                    throw timeout;
                }
                throw e;
            }
            // The host name, not the resolved address, becomes the TLS target and is what the
            // certificate is checked against. The port comes from the remote address.
            return tls ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // Uses the platform default factory, and therefore the system trust settings.
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // With autoClose set to true, closing the SSL socket also closes the underlying TCP
            // socket.
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            // The handshake runs before verification, so the session holds the peer certificate
            // when it is checked.
            ssl.startHandshake();
            // On a mismatch the socket is closed and SSLPeerUnverifiedException, an IOException,
            // is thrown.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
            }
            return ssl;
        }
    }
}
