package com.ibm.rmi.iiop;

import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.util.LoaderRetriever;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Copies objects by writing them to a CDR output stream of the ORB and
 * reading them back, classes resolved through the target loader (or, if
 * there is none, the user-defined loader of the caller). Objects shared
 * within what was written stay shared among the copies; remote objects come
 * back as stubs, as marshaling a value makes them.
 *
 * <p>For an array of objects, each top level write_value is matched to the
 * slot of the array holding that very object, and a Streamable slot to the
 * bytes its _write added between two values; waitForCompletion puts the
 * copies into those slots.
 */
public class ObjectCopier {

    private final ClassLoader loader;

    private final LoaderRetriever retriever;

    private final Object[] objects;

    private final Object[] arguments;

    private final Object value;

    private final CopyStream out;

    /** Objects given to write_value at the top level, in order. */
    private final List<Object> written = new ArrayList<Object>();

    /** Stream offsets at which those writes began. */
    private final List<Integer> writtenAt = new ArrayList<Integer>();

    ObjectCopier(ORB orb, ClassLoader loader, LoaderRetriever retriever, Object[] objects,
            Object[] arguments, Object value) {
        this.loader = loader;
        this.retriever = retriever;
        this.objects = objects;
        this.arguments = arguments;
        this.value = value;
        this.out = new CopyStream(orb);
    }

    /**
     * The stream to write the objects to.
     */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Reads the copies back into the slots of the object array they were
     * written from.
     */
    public void waitForCompletion() throws Exception {
        InputStream in = input();
        // End of everything written; it stands in as the start of the next top-level write once
        // none is left.
        int end = out.getSize();
        int next = 0;
        // values first, in array order, then the strings, as they were written
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < objects.length; i++) {
                Object element = objects[i];
                // Null slots stay null. The first pass takes every non-string and the second only
                // strings, so each slot is handled once.
                if (element == null || (element instanceof String) != (pass == 1))
                    continue;
                int offset = ((CDRReader) in).get_offset();
                // Matching is by identity with the next recorded write. Slots must therefore have
                // been written in this same order.
                if (next < written.size() && written.get(next) == element) {
                    objects[i] = in.read_value();
                    next++;
                } else if (element instanceof Streamable && !(element instanceof Serializable)) {
                    // A Streamable's _write bytes lie before the next top-level write_value. If
                    // the reader is already at that write, this slot wrote nothing.
                    int nextStart = next < written.size() ? writtenAt.get(next) : end;
                    // The next recorded write holds an object not in the array, so it came from
                    // inside some _write; the Streamable is read anyway and consumes it.
                    boolean inner = next < written.size() && !inArray(written.get(next));
                    if (offset < nextStart || inner) {
                        Streamable copy = target(i, (Streamable) element);
                        copy._read(in);
                        objects[i] = copy;
                        // values the Streamable wrote itself were read with it
                        int now = ((CDRReader) in).get_offset();
                        while (next < written.size() && writtenAt.get(next) < now)
                            next++;
                    }
                }
            }
        }
    }

    /**
     * The copy of the one value written: read back, or for a Streamable read
     * into the value the copier was made with.
     */
    public Object getCopy() throws Exception {
        InputStream in = input();
        if (value != null) {
            ((Streamable) value)._read(in);
            return value;
        }
        return in.read_value();
    }

    private InputStream input() {
        CDRReader in = (CDRReader) out.create_input_stream();
        in.setClassLoader(loader != null ? loader : retriever.getUserDefinedLoader());
        return in;
    }

    private boolean inArray(Object o) {
        for (Object element : objects) {
            if (element == o)
                return true;
        }
        return false;
    }

    /**
     * The holder to read a Streamable slot into: the caller's own holder at
     * that position if it is one of the same class name, else a new instance
     * of the class as the loader gives it.
     */
    private Streamable target(int i, Streamable element) throws Exception {
        String name = element.getClass().getName();
        // The caller's holder is filled in place only when its class name matches that of the
        // written one.
        if (arguments != null && i < arguments.length && arguments[i] instanceof Streamable
                && arguments[i].getClass().getName().equals(name))
            return (Streamable) arguments[i];
        ClassLoader l = loader != null ? loader : retriever.getUserDefinedLoader();
        // With no loader at all, the written object's own class is used. Either way the class
        // needs an accessible no-argument constructor.
        Class cls = l != null ? Class.forName(name, false, l) : element.getClass();
        return (Streamable) cls.getDeclaredConstructor().newInstance();
    }

    /**
     * The copier's stream: notes each value written at the top level and
     * where it began.
     */
    private final class CopyStream extends CDROutputHandler {

        private int depth = 0;

        CopyStream(ORB orb) {
            super(orb, new Sink());
        }

        public void write_value(Serializable object) {
            // Only the outermost call is recorded, because values nested inside it are read back
            // as part of that one value.
            if (depth == 0) {
                written.add(object);
                // Offset before the value's bytes, compared with the reader's offset in
                // waitForCompletion.
                writtenAt.add(getSize());
            }
            depth++;
            try {
                super.write_value(object);
            } finally {
                // Decremented in finally so that a failed write does not leave later top-level
                // writes unrecorded.
                depth--;
            }
        }
    }
}
