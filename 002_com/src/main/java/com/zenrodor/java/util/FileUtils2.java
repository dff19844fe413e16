/*
 * Line-based text file helpers built on java.io: reading all lines, appending lines, emptying a
 * file, and removing a range of lines. removeLineRange combines the others: it reads every line,
 * truncates the file and appends the kept lines back. Most failures come back as a false return,
 * an error log entry or a partial list, not as an exception.
 */
package com.zenrodor.java.util;

import com.zenrodor.java.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

public class FileUtils2
{
	/**
	 * Returns the lines without their terminators. A missing or unreadable file yields an empty or
	 * partial list.
	 */
	public static List<String> readLines(String path)
	{
		List<String> ret = new LinkedList<String>();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(path));
			String line;
			while( (line = in.readLine()) != null )
			{
				ret.add(line);
			}
		} catch(Exception e)
		{
			// the lines read so far are returned
		}
		finally
		{
			try
			{
				if( in != null )
				{
					in.close();
				}
			} catch(IOException e)
			{
			}
		}

		return ret;
	}

	public static boolean appendLine(String path, String line)
	{
		File f = new File(path);
		// Creates any missing parent directories so that FileWriter can create the file. A bare
		// file name has no parent and skips this step.
		if( f.getParentFile() != null )
			f.getParentFile().mkdirs();
		PrintWriter out = null;
		try
		{
			// Append mode keeps the existing content, and println adds the platform line
			// separator.
			out = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
			out.println(line);
		} catch(IOException e)
		{
			Logger.getAnalytics().error("file append-line", e);
			return false;
		}
		finally
		{
			// Closing flushes the buffer. PrintWriter does not throw on write errors, so true only
			// means the file could be opened.
			if( out != null )
				out.close();
		}
		return true;
	}

	public static boolean appendLines(String path, List<String> lines)
	{
		File f = new File(path);
		if( f.getParentFile() != null )
			f.getParentFile().mkdirs();
		PrintWriter out = null;
		try
		{
			out = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
			for( String line : lines )
			{
				out.println(line);
			}
		} catch(IOException e)
		{
			Logger.getAnalytics().error("file append-lines", e);
			return false;
		}
		finally
		{
			if( out != null )
				out.close();
		}
		return true;
	}

	/**
	 * startLine is inclusive and endLine exclusive, both zero-based. For lines a, b, c, d with 1
	 * and 3, only a and d remain. A startLine past the number of lines read throws
	 * IndexOutOfBoundsException.
	 */
	public static boolean removeLineRange(String path, int startLine, int endLine)
	{
		List<String> lines = readLines(path);

		List<String> keptLines = new LinkedList<String>();
		for( int i = 0; i < startLine; i++ )
		{
			keptLines.add(lines.get(i));
		}
		for( int i = endLine; i < lines.size(); i++ )
		{
			keptLines.add(lines.get(i));
		}

		// The file is emptied before the rewrite, so if appendLines fails the kept lines are not
		// restored.
		truncate(path);
		return appendLines(path, keptLines);
	}

	/** Removes all content but an empty file remains @param path

	@return True on success */
	public static boolean truncate(String path)
	{
		PrintWriter out = null;
		try
		{
			// Opening a PrintWriter creates or empties the file without writing anything. It
			// returns false when the file cannot be opened, for example when its directory is
			// missing.
			out = new PrintWriter(path);
			return true;
		} catch(FileNotFoundException e)
		{
		}
		finally
		{
			if( out != null )
				out.close();
		}
		return false;
	}
}
