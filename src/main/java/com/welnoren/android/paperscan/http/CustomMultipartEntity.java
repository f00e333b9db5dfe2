/*
 * Wraps a multipart HTTP entity so that writing it reports upload progress. writeTo passes the
 * parent's output through a CountingOutputStream, which forwards the bytes to the real stream and
 * calls the listener with the total size and the running byte count. The total is a static field
 * shared by every instance, so setTotalSize must run after all parts are added and before writing,
 * and the latest call sets the total for all instances.
 */
package com.welnoren.android.paperscan.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {

	private static long		totalSize;
	private final Http.ProgressListener	listener;



	public CustomMultipartEntity(Http.ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public CustomMultipartEntity(Http.ProgressListener listener, HttpMultipartMode mode) {
		super(mode);
		this.listener = listener;
	}

	public CustomMultipartEntity(Http.ProgressListener listener, HttpMultipartMode mode, String boundary, Charset charset) {
		super(mode, boundary, charset);
		this.listener = listener;
	}


	public void setTotalSize()
	{
		// getContentLength is computed from the parts present at this moment, so parts added later
		// are not counted.
		totalSize = getContentLength();
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {

		super.writeTo(new CountingOutputStream(outstream, listener));

	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final Http.ProgressListener	listener;
		private long					transferred;


		public CountingOutputStream(OutputStream out, Http.ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;

		}


		/**
		 * Splits the write into chunks of at most 20 KiB so the listener fires after each one. For
		 * example, len 50000 writes 20480, 20480 and 9040 bytes, reporting 20480, 40960 and 50000
		 * on top of any earlier count; len 0 writes and reports nothing.
		 */
		public void write(byte[] b, int off, int len) throws IOException 
		{

			Integer len_to_upload = 20*1024; //20kb bo tyle wysyla w jednej operacji
			Integer left = len;

			while(left > 0)
			{
				if(left < len_to_upload)
				{
					len_to_upload = left;
				}

				out.write(b, off, len_to_upload);

				left -= len_to_upload;
				off += len_to_upload;
				transferred += len_to_upload;

				listener.transferred(totalSize, transferred);
			}
		} 



		/**
		 * Single-byte writes also report progress, one byte at a time.
		 */
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(totalSize, transferred);
		}

	}



}
