package org.dmfs.dav;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.dmfs.dav.exceptions.DavAuthenticationException;

/**
 * Executes {@link DavRequest}s with one HttpClient.
 */
public class DavClient
{
	protected URI uri;

	/**
	 * The client has its own connection manager, because the default one uses HttpClient's SSLConnectionSocketFactory, which fails to load where the
	 * platform's older org.apache.http.conn.ssl classes come first (Android, Robolectric).
	 */
	private final CloseableHttpClient client;

	private String userAgent;

	/**
	 * Opens TLS connections with the platform's default {@link SSLSocketFactory}, which checks the host name during the handshake.
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory
	{
		@Override
		public Socket createSocket(HttpContext context)
		{
			return new Socket();
		}


		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
			HttpContext context) throws IOException
		{
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null)
			{
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}


		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException
		{
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = sslSocket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(parameters);
			sslSocket.startHandshake();
			return sslSocket;
		}
	}


	public DavClient(String url)
	{
		uri = URI.create(url);
		Registry registry = RegistryBuilder.create().register("http", PlainConnectionSocketFactory.getSocketFactory())
			.register("https", new TlsSocketFactory()).build();
		client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(registry)).build();
	}


	/**
	 * Sets the User-Agent header of all requests. The context is not read.
	 */
	public void setUserAgent(Context context, String userAgent)
	{
		this.userAgent = userAgent;
	}


	/**
	 * Executes the request, after releasing its previous response.
	 * 
	 * @return <code>true</code> if the server answered with a 2xx status, <code>false</code> on any other status.
	 * @throws DavAuthenticationException
	 *             if the server answered with 401.
	 * @throws IOException
	 *             if the request could not be sent or the response could not be read.
	 */
	public boolean execute(DavRequest request) throws IOException, DavAuthenticationException
	{
		request.release();
		if (userAgent != null)
		{
			request.request.setHeader("User-Agent", userAgent);
		}
		CloseableHttpResponse response = client.execute(request.request);
		request.setResponse(response);
		if (request.getStatus() == 401)
		{
			throw new DavAuthenticationException(request.request.getMethod() + " on '" + request.request.getURI() + "' needs authentication");
		}
		return request.getStatus() / 100 == 2;
	}
}
