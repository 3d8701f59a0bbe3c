/*
 * Wraps a servlet response so whatever the application writes goes to the client and, byte for
 * byte, into an in-memory buffer. The stream and the writer are each created on first request and
 * reused, so repeated calls never stack another copy. Writer output is encoded into the buffer
 * with the character encoding read at the first getWriter call. getContent returns the buffer
 * after flushing the writer's copy.
 */
package com.miretec.oauth.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 响应原样写出，同时保留一份响应内容供审计
 */
public class AuditingResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Shared by the stream and the writer; if both are used, their bytes interleave in call order.
     */
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;
    private Writer copyWriter;

    public AuditingResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (null == outputStream) {
            final ServletOutputStream origin = super.getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return origin.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    origin.setWriteListener(writeListener);
                }

                @Override
                public void write(int b) throws IOException {
                    // Each write goes to the real stream first; if that throws, the byte is not
                    // recorded.
                    origin.write(b);
                    content.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    origin.write(b, off, len);
                    content.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    // Only the real stream is flushed, because the byte buffer holds no pending
                    // data.
                    origin.flush();
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (null == writer) {
            final PrintWriter origin = super.getWriter();
            // This encoder buffers characters, so the buffer can lag behind the client until this
            // writer is flushed.
            final Writer copy = new OutputStreamWriter(content, getCharacterEncoding());
            copyWriter = copy;
            writer = new PrintWriter(new Writer() {
                @Override
                public void write(char[] buffer, int off, int len) throws IOException {
                    origin.write(buffer, off, len);
                    copy.write(buffer, off, len);
                }

                @Override
                public void flush() throws IOException {
                    origin.flush();
                    copy.flush();
                }

                @Override
                public void close() throws IOException {
                    // Closing flushes the copy but leaves it open, so getContent still works after
                    // the application closes the writer.
                    copy.flush();
                    origin.close();
                }
            });
        }
        return writer;
    }

    public byte[] getContent() throws IOException {
        if (null != copyWriter) {
            // Flushed here so characters still held in the encoder reach the buffer; text printed
            // without a flush would otherwise be missing.
            copyWriter.flush();
        }
        return content.toByteArray();
    }
}
