package seltato;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the status line and the headers of an HTTP response, leaving the stream at the body.
 */
public class HttpResponseReader extends HttpRequestParser
{
	private final InputStream input;

	/** Text after the status code, with its leading blank. */
	private String statusText = "";

	/**
	 * @param input the stream of the response
	 */
	public HttpResponseReader(InputStream input)
	{
		this.input = input;
	}

	/**
	 * Reads the status line, e.g. "HTTP/1.1 404 Not Found", and the headers.
	 * @return the status code
	 * @throws IOException if the stream ends or the status line is no HTTP status
	 * @throws SecException if a header is not valid
	 */
	public int readStatusCode() throws IOException, SecException
	{
		String line = readLine(input);
		int start = line.indexOf(' ');
		int end = line.indexOf(' ', start + 1);
		if (end < 0)
			end = line.length();
		int code;
		try
		{
			code = Integer.parseInt(line.substring(start + 1, end));
		}
		catch (RuntimeException e)
		{
			throw new IOException("Not an HTTP status line: " + line);
		}
		statusText = line.substring(end);
		readHeaders(input);
		return code;
	}

	/** @return the text after the status code, e.g. " Not Found" */
	public String getStatusText()
	{
		return statusText;
	}

	/** @return the file name of the Content-Disposition header, or null */
	public String getFileName()
	{
		return getContentDisposition();
	}
}
