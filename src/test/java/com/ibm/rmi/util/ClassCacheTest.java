/*
 * Tests ClassCache.get, which looks up a class by name and loader and remembers both hits and
 * misses, and RepositoryId, which builds and parses the RMI and IDL ids of the Java to IDL
 * mapping. A CountingLoader counts every loadClass call that reaches it, so a count that stays at
 * 1 shows that the second lookup came from the cache. The last two tests send Class values and
 * system exceptions through CDR streams of one ORB, made in start and destroyed in stop.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.concurrent.Phaser;

import javax.rmi.CORBA.ClassDesc;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.CosNaming.NameComponent;

/**
 * Class lookup by name and loader through the class cache, and the
 * repository ids of the Java to IDL mapping.
 */
class ClassCacheTest {

    /**
     * Shared by every test; set before the first and destroyed after the last.
     */
    static ORB orb;

    @BeforeAll
    static void start() {
        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    /** Counts the lookups that reach it and leaves the loading to its parent. */
    static final class CountingLoader extends ClassLoader {
        /**
         * Not synchronized; each test uses its loaders from one thread.
         */
        int lookups;

        CountingLoader(ClassLoader parent) {
            super(parent);
        }

        /**
         * Counted before delegating, so a lookup counts even when the parent finds the class or
         * throws ClassNotFoundException.
         */
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            lookups++;
            return super.loadClass(name, resolve);
        }
    }

    /**
     * The non-ASCII first letter forces escaping in the repository id, and serialVersionUID 1L
     * becomes the id's last field.
     */
    static class \u0416uk implements Serializable {
        private static final long serialVersionUID = 1L;
        int x;
    }

    /**
     * As an Externalizable class its id gets the hash 0000000000000001, and serialVersionUID 2L
     * gives the last field 0000000000000002.
     */
    static class Outside implements Externalizable {
        private static final long serialVersionUID = 2L;

        public void writeExternal(ObjectOutput out) {
        }

        public void readExternal(ObjectInput in) {
        }
    }

    @Test
    void loadsByNameAndLoaderThenServesTheCachedClass() {
        CountingLoader loader = new CountingLoader(getClass().getClassLoader());
        assertSame(Phaser.class, ClassCache.get("java.util.concurrent.Phaser", loader));
        assertSame(Phaser.class, ClassCache.get("java.util.concurrent.Phaser", loader));
        // Two gets but one loader call, so the second answer came from the cache.
        assertEquals(1, loader.lookups);
    }

    @Test
    void aMissIsCachedToo() {
        CountingLoader loader = new CountingLoader(getClass().getClassLoader());
        // A class that isn't found gives null, not an exception, and the null is cached too.
        assertNull(ClassCache.get("no.such.Type", loader));
        assertNull(ClassCache.get("no.such.Type", loader));
        assertEquals(1, loader.lookups);
    }

    @Test
    void aHitIsRecordedForTheParentLoaders() {
        CountingLoader parent = new CountingLoader(getClass().getClassLoader());
        CountingLoader child = new CountingLoader(parent);
        // The child delegates to the parent, so the parent's one lookup is the one the child
        // caused.
        Class found = ClassCache.get(Outside.class.getName(), child);
        assertSame(Outside.class, found);
        assertEquals(1, parent.lookups);
        // Asking through the parent finds the class with no further loadClass, so the hit was
        // stored for the parent loader as well.
        assertSame(found, ClassCache.get(Outside.class.getName(), parent));
        assertEquals(1, parent.lookups);
    }

    @Test
    void rmiIdsCarryTheStructuralHashAndSerialVersionUid() {
        // ClassDesc has a fixed id rather than one computed from the class.
        assertEquals(RepositoryId.kClassDescValueRepID, RepositoryId.createForJavaType(ClassDesc.class));
        // Between the colons come the class hash and then the serialVersionUID, each as 16
        // upper-case hex digits.
        assertEquals("RMI:java.lang.Integer:47693FFB4FE579F4:12E2A0A4F7818738",
                RepositoryId.createForJavaType(Integer.class));
        // private writeObject
        assertEquals("RMI:java.util.Hashtable:86573568A211C011:13BB0F25214AE4B8",
                RepositoryId.createForJavaType(java.util.Hashtable.class));
        // For an interface like Remote, createForAnyType gives a zero hash and no UID field.
        assertEquals("RMI:java.rmi.Remote:0000000000000000", RepositoryId.createForAnyType(java.rmi.Remote.class));
        // The nested class's '$' is written as \U0024.
        assertEquals("RMI:com.ibm.rmi.util.ClassCacheTest\\U0024Outside:0000000000000001:0000000000000002",
                RepositoryId.createForJavaType(Outside.class));
    }

    @Test
    void namesAreEscapedAndMapBackToTheClass() throws Exception {
        String id = RepositoryId.createForJavaType(\u0416uk.class);
        // Both '$' and the non-ASCII letter become \U plus four hex digits.
        assertTrue(id.startsWith("RMI:com.ibm.rmi.util.ClassCacheTest\\U0024\\U0416uk:"), id);
        assertTrue(id.endsWith(":0000000000000001"), id);
        // Parsing undoes the escaping: getClassName gives the Java name, and getClassFromType
        // loads the class by it.
        RepositoryId repId = RepositoryId.get(id);
        assertEquals(\u0416uk.class.getName(), repId.getClassName());
        assertSame(\u0416uk.class, repId.getClassFromType());
        assertEquals("0000000000000001", repId.getSerialVersionUID());
        // escape and unescape are inverses on this id.
        assertEquals(id, RepositoryId.escape(RepositoryId.unescape(id)));
    }

    @Test
    void arrayIdsTakeTheHashAndUidOfTheirElement() throws Exception {
        String id = RepositoryId.createForJavaType(String[][].class);
        // The array is named in JVM descriptor form and reuses the hash and UID of its String
        // element.
        assertEquals("RMI:[[Ljava.lang.String;:071DA8BE7F971128:A0F0A4387A3BB342", id);
        assertSame(String[][].class, RepositoryId.get(id).getClassFromType());
        assertEquals("seq2_String", RepositoryId.get(id).getUnqualifiedName());
        // A primitive array gets a zero hash and no UID; the last two arguments pass the ORB
        // version from PartnerVersionUtil.
        assertEquals("RMI:[I:0000000000000000", RepositoryId.createSequenceRepID(int[].class, false,
                PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR()));
    }

    @Test
    void stringsClassesAndIdlTypesHaveTheirIdlIds() throws Exception {
        // String maps to the IDL WStringValue id, not to an RMI id.
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", RepositoryId.createForJavaType(String.class));
        assertEquals(RepositoryId.kClassDescValueRepID, RepositoryId.createForAnyType(Class.class));
        String id = RepositoryId.createForAnyType(NameComponent.class);
        assertEquals("IDL:omg.org/CosNaming/NameComponent:1.0", id);
        RepositoryId repId = RepositoryId.get(id);
        assertTrue(repId.isIDLType());
        assertSame(NameComponent.class, repId.getClassFromType());
        // The defined-in id drops the last name segment and keeps the version.
        assertEquals("IDL:omg.org/CosNaming:1.0", repId.getDefinedInId());
        // A DCE-format id names no Java class, so loading from it throws.
        assertThrows(ClassNotFoundException.class, () -> RepositoryId.get("DCE:700dc518-0110:1").getClassFromType());
    }

    @Test
    void classesTravelAsClassDescValues() {
        OutputStream out = (OutputStream) orb.create_output_stream();
        // A Class, including a primitive one such as int.class, is written as a ClassDesc value
        // and read back as the same Class object.
        out.write_value(\u0416uk.class);
        out.write_value(int.class);
        InputStream in = (InputStream) out.create_input_stream();
        assertSame(\u0416uk.class, in.read_value());
        assertSame(int.class, in.read_value());
    }

    @Test
    void systemExceptionsTravelAsIdMinorCodeAndCompletionStatus() {
        com.ibm.rmi.iiop.CDRWriter out = (com.ibm.rmi.iiop.CDRWriter) orb.create_output_stream();
        out.writeSystemException(new BAD_PARAM("x", 42, CompletionStatus.COMPLETED_MAYBE));
        // Lays out a second exception by hand in the order writeSystemException uses: repository
        // id string, minor code, completion status as a long.
        out.write_string("IDL:example.com/NotAnException:1.0");
        out.write_long(7);
        out.write_long(CompletionStatus._COMPLETED_NO);
        com.ibm.rmi.iiop.CDRReader in = (com.ibm.rmi.iiop.CDRReader) out.create_input_stream();
        SystemException known = in.readSystemException();
        assertSame(BAD_PARAM.class, known.getClass());
        assertEquals(42, known.minor);
        assertSame(CompletionStatus.COMPLETED_MAYBE, known.completed);
        SystemException unknown = in.readSystemException();
        // An id naming no known system exception reads back as UNKNOWN, still carrying minor code
        // 7.
        assertSame(UNKNOWN.class, unknown.getClass());
        assertEquals(7, unknown.minor);
    }
}
