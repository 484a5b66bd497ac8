/*
 * Runtime exception whose message can hold placeholders that are filled from arguments attached
 * after construction; getMessage formats the message only when arguments are present.
 */
package app.error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.text.MessageFormatter;

public class FormattedException extends RuntimeException
{
    /**
     * Null until withArgs is called; getMessage treats null and empty the same way.
     */
    private List args;
    protected Object data;

    public FormattedException(String message) {
        super(message);
    }

    public FormattedException(String message, Object data) {
        this(message);
        this.data = data;
    }

    public FormattedException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Copies args into a fresh array in order; it fails on null args, which getMessage rules out
     * before calling it.
     */
    protected Object[] getArgs() {
        Object[] argArray = new Object[args.size()];
        for (int i = 0; i < args.size(); i++) {
            argArray[i] = args.get(i);
        }
        return argArray;
    }

    /**
     * Each call replaces any earlier args, and returning this lets the call be chained in a throw
     * expression.
     */
    public FormattedException withArgs(Object... args) {
        this.args = new ArrayList<>();
        Collections.addAll(this.args, args);
        return this;
    }


    @Override
    public String getMessage() {
        if (args == null || args.size() == 0) {
            return super.getMessage();
        }

        return MessageFormatter.format(super.getMessage(), getArgs());
    }
}
