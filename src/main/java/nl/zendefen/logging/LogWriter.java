/*
 * Adapts Logger to the Writer API. Every write call passes its text straight to Logger.writeLog
 * with the fixed tag and level, with no buffering, so flush and close do nothing and the writer
 * can still be used after close.
 */
package nl.zendefen.logging;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class LogWriter extends Writer
{
	private final String tag;
	private final Logger.LogLevel level;

	public LogWriter(String tag, Logger.LogLevel level)
	{
		this.tag = Objects.requireNonNull(tag);
		this.level = Objects.requireNonNull(level);
	}
	
	@Override
	public void write(String str) throws IOException 
	{
		Logger.writeLog(level, tag, str);
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException 
	{
		Objects.requireNonNull(cbuf);
		// With a 10-char buffer, off 8 and len 3 throw here. A negative offset or length gets past
		// this check, and the String constructor then throws IndexOutOfBoundsException.
		if (len > cbuf.length - off)
			throw new IllegalArgumentException("Offset/Length out of range!");
		
		write(new String(cbuf, off, len));
	}
	
	@Override
	public void flush() throws IOException 
	{
		/* Nothing to do */
	}
	
	@Override
	public void close() throws IOException 
	{
		/* Nothing to do */
	}
}
