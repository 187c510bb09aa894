// Stand-in for the platform's filter that counts the bytes of each response and logs them with the call time.
package com.daltetra.dip.server;

import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

public class CountWriterFilter implements Filter {

    static class CountingResponse extends HttpServletResponseWrapper {
        long count;
        private ServletOutputStream stream;
        private PrintWriter writer;

        CountingResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (stream == null) {
                ServletOutputStream inner = super.getOutputStream();
                stream = new ServletOutputStream() {
                    @Override public void write(int b) throws IOException { inner.write(b); count++; }
                    @Override public void write(byte[] b, int off, int len) throws IOException { inner.write(b, off, len); count += len; }
                    @Override public void flush() throws IOException { inner.flush(); }
                    @Override public void close() throws IOException { inner.close(); }
                    @Override public boolean isReady() { return inner.isReady(); }
                    @Override public void setWriteListener(WriteListener l) { inner.setWriteListener(l); }
                };
            }
            return stream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                String enc = getCharacterEncoding();
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), enc != null ? Charset.forName(enc) : Charset.forName("ISO-8859-1")));
            }
            return writer;
        }

        @Override
        public void flushBuffer() throws IOException {
            if (writer != null) writer.flush();
            super.flushBuffer();
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest req) || !(response instanceof HttpServletResponse resp)) {
            chain.doFilter(request, response);
            return;
        }
        CountingResponse counting = new CountingResponse(resp);
        try {
            chain.doFilter(request, counting);
            if (counting.writer != null) counting.writer.flush();
        } finally {
            if (logger.isDebugEnabled()) {
                Long start = EarlyCallTimingStartFilter.getStartNanos(request);
                logger.debug("Call " + req.getMethod() + " " + req.getRequestURI() + " status=" + counting.getStatus()
                        + " bytes=" + counting.count + (start != null ? " time=" + (System.nanoTime() - start) / 1000000 + "ms" : ""));
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.calls.size");
}
