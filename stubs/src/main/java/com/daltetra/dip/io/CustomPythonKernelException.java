// Stand-in for the platform's Python kernel exception: an error raised in the Python kernel, with its Python stack trace.
package com.daltetra.dip.io;

public class CustomPythonKernelException extends Exception {
    private final String pythonStackTrace;

    public CustomPythonKernelException(String message, String pythonStackTrace) {
        super(message);
        this.pythonStackTrace = pythonStackTrace;
    }

    @Override
    public String toString() {
        return pythonStackTrace == null ? super.toString() : super.toString() + "\nPython stack trace:\n" + pythonStackTrace;
    }
}
