/*
 * Implements the ORB's TypeCode. Constructors and CDR reading fill kind-specific parameter fields;
 * the TypeCode accessors return them after resolving recursive placeholders through actual() and
 * bound(); equal and equivalent both go through one recursive compare. A recursive TypeCode is
 * built by creating a placeholder with a repository id, passing it as a member, and letting the
 * enclosing struct, union or value constructor bind it. Writing records each complex TypeCode's
 * offset in the outermost writer so a later occurrence can become an indirection, and reading
 * registers each complex TypeCode at its offset in the outermost reader before its parameters are
 * read. Offsets of nested encapsulations are translated into offsets of the outermost stream by
 * adding the base the encapsulation starts at.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * TypeCode of the broker. Holds the parameters of every kind, compares TypeCodes, and reads
 * and writes them in CDR: complex kinds as encapsulations, recursive and repeated TypeCodes as
 * indirections to the offset they were first written at.
 */
public class TypeCodeImpl extends TypeCode {

    // Kind of a recursive placeholder; it stands for the enclosing TypeCode with its id.
    private static final int TK_RECURSIVE = -1;

    // Kind value that starts an indirection (0xffffffff).
    private static final int INDIRECTION = -1;

    /**
     * Shared zero-length defaults, so kinds without members or labels report empty arrays instead
     * of null, and member_count gives 0 for a freshly built TypeCode.
     */
    private static final String[] NO_NAMES = new String[0];
    private static final TypeCode[] NO_TYPES = new TypeCode[0];
    private static final Any[] NO_LABELS = new Any[0];
    private static final short[] NO_VISIBILITY = new short[0];

    /**
     * One shared instance per kind value from 0 up to tk_abstract_interface. The array length also
     * serves as the range of kind values accepted by get_primitive_tc and readTypeCode.
     */
    private static final TypeCodeImpl[] PRIMITIVES = new TypeCodeImpl[TCKind._tk_abstract_interface + 1];
    static {
        // Every slot is filled, complex kinds included, and each instance has a null ORB and empty
        // parameters.
        for (int k = 0; k < PRIMITIVES.length; k++)
            PRIMITIVES[k] = new TypeCodeImpl(null, k);
    }

    /**
     * Null for the shared primitive instances.
     */
    private final ORB orb;
    private final int kind;
    /**
     * Empty rather than null for kinds constructed without an id or name, so write_string and
     * compare never meet null here.
     */
    private String id = "";
    private String name = "";
    /**
     * The member arrays run in parallel, so index i of memberNames, memberTypes, memberLabels and
     * memberVisibility describes the same member; only the arrays a kind uses are replaced.
     */
    private String[] memberNames = NO_NAMES;
    private TypeCode[] memberTypes = NO_TYPES;
    private Any[] memberLabels = NO_LABELS;
    private short[] memberVisibility = NO_VISIBILITY;
    /**
     * Only set for unions.
     */
    private TypeCode discriminator;
    /**
     * Stays -1 when a union has no default member; read from and written to the stream as a long.
     */
    private int defaultIndex = -1;
    /**
     * Bound of a string, wstring or sequence, or element count of an array; 0 for an unbounded
     * string or sequence.
     */
    private int length;
    /**
     * Element type of a sequence or array, or the aliased or boxed type of an alias or value box.
     */
    private TypeCode content;
    private short digits;
    private short scale;
    private short typeModifier;
    /**
     * Null when a value type has no concrete base; it is then written as a bare tk_null kind.
     */
    private TypeCode concreteBase;
    // The enclosing TypeCode a recursive placeholder has been bound to.
    private TypeCodeImpl resolved;

    /**
     * A TypeCode of the given kind without parameters (empty id, name and members).
     */
    public TypeCodeImpl(ORB orb, int kind) {
        this.orb = orb;
        this.kind = kind;
    }

    /**
     * Struct or exception.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        // The four-argument constructor turns a null id or name into an empty string before the
        // members are copied.
        this(orb, kind, id, name);
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
        }
        // Member types may contain placeholders created before this TypeCode existed; binding them
        // now lets member_type and kind resolve through them. Example: a struct with id X whose
        // member is a sequence of a placeholder with id X gets that placeholder pointed at the
        // struct.
        bindRecursive();
    }

    /**
     * Union; a member whose label holds the octet 0 is the default member.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members) {
        this(orb, kind, id, name);
        this.discriminator = discriminator;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        memberLabels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            memberLabels[i] = members[i].label;
            // Detection goes by the label's TypeCode kind, so a union whose discriminator is
            // itself an octet cannot be told apart this way. If several labels are octets, the
            // last one wins.
            if (members[i].label.type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
        bindRecursive();
    }

    /**
     * Enum.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // Cloned, so later changes to the caller's array do not change this TypeCode.
        memberNames = members.clone();
    }

    /**
     * Alias or value box.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode content) {
        // Alias and value box get no bindRecursive call, so placeholders below them are bound only
        // by an enclosing struct, union or value.
        this(orb, kind, id, name);
        this.content = content;
    }

    /**
     * Bounded or unbounded string or wstring.
     */
    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(orb, kind);
        this.length = bound;
    }

    /**
     * Sequence or array of the element type.
     */
    public TypeCodeImpl(ORB orb, int kind, int length, TypeCode element) {
        this(orb, kind);
        this.length = length;
        this.content = element;
    }

    /**
     * Recursive placeholder for the struct, union or value TypeCode with this id that will
     * enclose it.
     */
    public TypeCodeImpl(ORB orb, String id) {
        // The kind -1 marks a placeholder, which has no meaning of its own until bindRecursive of
        // an enclosing TypeCode with the same id sets resolved.
        this(orb, TK_RECURSIVE);
        this.id = id;
    }

    /**
     * Object reference, native or abstract interface.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this(orb, kind);
        // Null id or name become empty strings.
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    /**
     * Value type.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode concreteBase,
            ValueMember[] members) {
        this(orb, kind, id, name);
        this.typeModifier = modifier;
        this.concreteBase = concreteBase;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        memberVisibility = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            memberVisibility[i] = members[i].access;
        }
        bindRecursive();
    }

    /**
     * Fixed point type.
     */
    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(orb, kind);
        this.digits = digits;
        this.scale = scale;
    }

    /**
     * Copy of a TypeCode of another implementation, nested TypeCodes included.
     */
    public TypeCodeImpl(ORB orb, TypeCode tc) {
        // The copy takes the kind of the source, and copyFrom fills only the fields that kind
        // uses.
        this(orb, tc.kind().value());
        Map<TypeCode, TypeCodeImpl> copies = new IdentityHashMap<TypeCode, TypeCodeImpl>();
        // The source is mapped to this instance first, so a nested reference back to tc in a
        // recursive TypeCode resolves to this object instead of starting an endless copy.
        copies.put(tc, this);
        copyFrom(tc, false, copies);
    }

    public static TypeCodeImpl get_primitive_tc(int kind) {
        // Negative or too large kinds, and the placeholder kind -1, are rejected with BAD_PARAM.
        // Every kind in range returns the same shared instance on each call.
        if (kind < 0 || kind >= PRIMITIVES.length)
            throw new BAD_PARAM("No TypeCode of kind " + kind, 0, CompletionStatus.COMPLETED_NO);
        return PRIMITIVES[kind];
    }

    public static TypeCodeImpl get_primitive_tc(TCKind kind) {
        return get_primitive_tc(kind.value());
    }

    // ---------------------------------------------------------------- TypeCode operations

    @Override
    public boolean equal(TypeCode tc) {
        // A fresh list of compared pairs per call, so earlier comparisons cannot short-circuit
        // this one.
        return compare(this, tc, true, new ArrayList<TypeCode[]>());
    }

    @Override
    public boolean equivalent(TypeCode tc) {
        // Same comparison as equal but non-exact: aliases are stripped, names are ignored, and
        // matching non-empty repository ids settle the result.
        return compare(this, tc, false, new ArrayList<TypeCode[]>());
    }

    @Override
    public TypeCode get_compact_typecode() {
        // A placeholder is replaced by its enclosing TypeCode first, so an unbound placeholder
        // throws BAD_TYPECODE here.
        TypeCodeImpl self = actual();
        // Kinds without an encapsulation carry no names, so they are already compact and are
        // returned as is.
        if (!isComplex(self.kind))
            return self;
        Map<TypeCode, TypeCodeImpl> copies = new IdentityHashMap<TypeCode, TypeCodeImpl>();
        // Builds a deep copy with every name and member name blanked, nested complex TypeCodes
        // included. The copies map keeps one copy per source object, so a recursive TypeCode comes
        // out with the same cycle.
        return copyOf(self, orb, true, copies);
    }

    @Override
    public TCKind kind() {
        // Reports the kind of the enclosing TypeCode for a bound placeholder; an unbound one
        // throws BAD_TYPECODE.
        return TCKind.from_int(actual().kind);
    }

    @Override
    public String id() throws BadKind {
        // A placeholder answers with its own id whether or not it is bound, which is the id
        // bindRecursive matches on.
        if (kind == TK_RECURSIVE)
            return id;
        if (!hasId(kind))
            throw new BadKind();
        return id;
    }

    @Override
    public String name() throws BadKind {
        TypeCodeImpl self = actual();
        // Kinds such as sequence, array and the simple kinds have no name and raise BadKind.
        if (!hasId(self.kind))
            throw new BadKind();
        return self.name;
    }

    @Override
    public int member_count() throws BadKind {
        TypeCodeImpl self = actual();
        // Enum counts only names; the other four kinds count members with types.
        switch (self.kind) {
        case TCKind._tk_struct:
        case TCKind._tk_except:
        case TCKind._tk_union:
        case TCKind._tk_enum:
        case TCKind._tk_value:
            return self.memberNames.length;
        default:
            throw new BadKind();
        }
    }

    @Override
    public String member_name(int index) throws BadKind, Bounds {
        TypeCodeImpl self = actual();
        // member_count supplies the BadKind check for kinds without members before the bound check
        // runs. Example: index 3 of a two-member struct throws Bounds.
        if (index < 0 || index >= self.member_count())
            throw new Bounds();
        return self.memberNames[index];
    }

    @Override
    public TypeCode member_type(int index) throws BadKind, Bounds {
        TypeCodeImpl self = actual();
        // Enum has member names but no member types, so it is refused here even though
        // member_count accepts it.
        if (self.kind == TCKind._tk_enum)
            throw new BadKind();
        if (index < 0 || index >= self.member_count())
            throw new Bounds();
        // A member that is a bound placeholder comes back as the enclosing TypeCode itself, not as
        // the placeholder.
        return bound(self.memberTypes[index]);
    }

    @Override
    public Any member_label(int index) throws BadKind, Bounds {
        TypeCodeImpl self = actual(TCKind._tk_union);
        // Bounds come from the label array, which a union built by any constructor or reader fills
        // to its member count.
        if (index < 0 || index >= self.memberLabels.length)
            throw new Bounds();
        return self.memberLabels[index];
    }

    @Override
    public TypeCode discriminator_type() throws BadKind {
        return bound(actual(TCKind._tk_union).discriminator);
    }

    @Override
    public int default_index() throws BadKind {
        // Returns -1 when the union has no default member.
        return actual(TCKind._tk_union).defaultIndex;
    }

    @Override
    public int length() throws BadKind {
        TypeCodeImpl self = actual();
        // A zero result means unbounded for strings and sequences.
        switch (self.kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            return self.length;
        default:
            throw new BadKind();
        }
    }

    @Override
    public TypeCode content_type() throws BadKind {
        TypeCodeImpl self = actual();
        // For an alias only one level is removed; compare uses unalias to follow a chain of
        // aliases.
        switch (self.kind) {
        case TCKind._tk_sequence:
        case TCKind._tk_array:
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            return bound(self.content);
        default:
            throw new BadKind();
        }
    }

    @Override
    public short fixed_digits() throws BadKind {
        return actual(TCKind._tk_fixed).digits;
    }

    @Override
    public short fixed_scale() throws BadKind {
        return actual(TCKind._tk_fixed).scale;
    }

    @Override
    public short member_visibility(int index) throws BadKind, Bounds {
        TypeCodeImpl self = actual(TCKind._tk_value);
        if (index < 0 || index >= self.memberVisibility.length)
            throw new Bounds();
        return self.memberVisibility[index];
    }

    @Override
    public short type_modifier() throws BadKind {
        return actual(TCKind._tk_value).typeModifier;
    }

    @Override
    public TypeCode concrete_base_type() throws BadKind {
        // Null when the value type has no concrete base.
        return bound(actual(TCKind._tk_value).concreteBase);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes this TypeCode to the stream.
     */
    public void write_value(CDRWriter out) {
        // Discards the starting offset that writeValueOpt returns.
        writeValueOpt(out);
    }

    /**
     * Writes this TypeCode to the stream and returns the offset it starts at (for an
     * indirection, the offset of the TypeCode it points to).
     */
    public int writeValueOpt(CDRWriter out) {
        // The stream is both the outermost stream and the current one, with base 0, and the list
        // of enclosing TypeCodes starts empty.
        return write(this, out, out, 0, new ArrayList<TypeCodeImpl>());
    }

    /**
     * Writes tc to out, which is either the outermost stream top or an encapsulation that will
     * start at offset base of top. Offsets kept in top's type table are offsets of top.
     */
    private static int write(TypeCode tc, CDRWriter top, CDRWriter out, int base, List<TypeCodeImpl> enclosing) {
        // A TypeCode of another implementation is copied first so its parameters can be written
        // from this class's fields, and a placeholder is written as the enclosing TypeCode it is
        // bound to.
        TypeCodeImpl self = (tc instanceof TypeCodeImpl ? (TypeCodeImpl) tc : new TypeCodeImpl(out.orb(), tc)).actual();
        int kind = self.kind;
        if (isComplex(kind)) {
            // An enclosing TypeCode must be written as an indirection; any other one written
            // before only if the partner accepts repeated TypeCodes as indirections.
            int pos = top.getTypePosition(self);
            // Without the enclosing check, a recursive TypeCode would be expanded forever. A
            // TypeCode with a recorded position that is neither enclosing nor allowed as a repeat
            // is written in full again.
            if (pos != -1 && (isEnclosing(enclosing, self) || top.isOptimisedTCVersion())) {
                // The indirection target is passed as an offset within out itself: top's offset
                // minus the base at which out starts.
                out.writeIndirection(pos - base);
                // The returned offset is that of the first full copy, not of the indirection.
                return pos;
            }
        }
        out.write_long(kind);
        // Translates the offset of the kind long just written into top's offsets; write_long may
        // pad first, so taking the offset after writing and subtracting 4 gives the long's real
        // start. Example: base 20 and offset 12 after the write give position 28.
        int pos = base + out.get_offset() - 4;
        switch (kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            out.write_ulong(self.length);
            break;
        case TCKind._tk_fixed:
            out.write_ushort(self.digits);
            out.write_short(self.scale);
            break;
        default:
            // Simple kinds such as long or boolean need nothing after the kind value.
            if (isComplex(kind)) {
                // Recorded before the parameters are written, so a recursive reference within them
                // finds the position and becomes an indirection.
                top.addTypePosition(self, pos);
                // the length goes before the encapsulation once it is known, as a place held
                // for it would not survive a fragment sent in between
                int start = base + out.get_offset() + 4;
                // A separate buffer with the same byte order, code sets and GIOP version, so
                // strings and nested values are encoded inside the encapsulation as they would be
                // in out.
                CDROutputHandler enc = new CDROutputHandler(out.orb(), new Sink(), out.littleEndian());
                enc.setCodeSets(out.getCharCodeSet(), out.getWCharCodeSet());
                enc.setGIOPVersion(out.getGIOPMajor(), out.getGIOPMinor());
                // The endian flag comes first, so offsets within enc count from the start of the
                // encapsulation, matching start.
                enc.putEndian();
                // Pushed before and popped after the parameters, so the list holds exactly the
                // chain of TypeCodes currently being written.
                enclosing.add(self);
                self.writeParameters(top, enc, start, enclosing);
                enclosing.remove(enclosing.size() - 1);
                int size = enc.get_offset();
                byte[] bytes = new byte[size];
                // The finished encapsulation is read back as raw bytes and copied into out after
                // its length.
                enc.create_input_stream().read_octet_array(bytes, 0, size);
                out.write_ulong(size);
                out.write_octet_array(bytes, 0, size);
            }
        }
        return pos;
    }

    private void writeParameters(CDRWriter top, CDRWriter enc, int base, List<TypeCodeImpl> enclosing) {
        // Sequence and array carry no id or name: only the element type and then the bound.
        switch (kind) {
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            write(content, top, enc, base, enclosing);
            enc.write_ulong(length);
            return;
        default:
        }
        enc.write_string(id);
        enc.write_string(name);
        switch (kind) {
        case TCKind._tk_struct:
        case TCKind._tk_except:
            enc.write_ulong(memberNames.length);
            for (int i = 0; i < memberNames.length; i++) {
                enc.write_string(memberNames[i]);
                write(memberTypes[i], top, enc, base, enclosing);
            }
            break;
        case TCKind._tk_union:
            write(discriminator, top, enc, base, enclosing);
            // The default index is written as a long, so -1 for no default goes out as is.
            enc.write_long(defaultIndex);
            enc.write_ulong(memberNames.length);
            for (int i = 0; i < memberNames.length; i++) {
                // The default member's label is written as the single octet 0, matching how the
                // union constructor and reader recognise it; other labels are written as values of
                // the discriminator type.
                if (i == defaultIndex)
                    enc.write_octet((byte) 0);
                else
                    memberLabels[i].write_value(enc);
                enc.write_string(memberNames[i]);
                write(memberTypes[i], top, enc, base, enclosing);
            }
            break;
        case TCKind._tk_enum:
            enc.write_ulong(memberNames.length);
            for (int i = 0; i < memberNames.length; i++)
                enc.write_string(memberNames[i]);
            break;
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            write(content, top, enc, base, enclosing);
            break;
        case TCKind._tk_value:
            enc.write_short(typeModifier);
            // A missing concrete base is encoded as a TypeCode of kind tk_null with no parameters.
            if (concreteBase == null)
                enc.write_long(TCKind._tk_null);
            else
                write(concreteBase, top, enc, base, enclosing);
            enc.write_ulong(memberNames.length);
            for (int i = 0; i < memberNames.length; i++) {
                enc.write_string(memberNames[i]);
                write(memberTypes[i], top, enc, base, enclosing);
                // Visibility follows each member's type, in the order readParameters reads it
                // back.
                enc.write_short(memberVisibility[i]);
            }
            break;
        default:
            // Object reference, native and abstract interface carry only id and name.
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * Reads a TypeCode. The scope is null for a TypeCode read from the stream itself; within an
     * encapsulation it gives the outermost stream and the offset the encapsulation starts at.
     */
    public static TypeCodeImpl readTypeCode(CDRReader in, Scope scope) {
        // With no scope the reader is itself the outermost stream and offsets start at 0.
        CDRReader top = scope == null ? in : scope.top;
        int base = scope == null ? 0 : scope.base;
        int kind = in.read_long();
        if (kind == INDIRECTION) {
            // The kind long has been read and was 4-aligned, so the current offset is that of the
            // indirection's offset long; the offset it holds is relative to that position.
            // Example: at 104 with offset -60 gives target 44.
            int at = base + in.get_offset();
            int target = at + in.read_long();
            // Only complex TypeCodes registered earlier in the same outermost reader can be
            // targets.
            TypeCodeImpl tc = top.getTypeAtPosition(target);
            if (tc == null)
                throw new MARSHAL("No TypeCode at indirection offset " + target, 0, CompletionStatus.COMPLETED_NO);
            return tc;
        }
        // Top offset of the kind long just read, the same position that write records for this
        // TypeCode.
        int pos = base + in.get_offset() - 4;
        switch (kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            // A bound of 0 means an unbounded string.
            return new TypeCodeImpl(in.orb(), kind, in.read_ulong());
        case TCKind._tk_fixed: {
            // Digits are read before scale, the order write uses.
            short digits = in.read_ushort();
            return new TypeCodeImpl(in.orb(), kind, digits, in.read_short());
        }
        default:
        }
        // Kinds outside the PRIMITIVES range, including placeholders and negatives other than an
        // indirection, cannot appear on the wire here and raise MARSHAL.
        if (kind < 0 || kind >= PRIMITIVES.length)
            throw new MARSHAL("Unknown TypeCode kind " + kind, 0, CompletionStatus.COMPLETED_NO);
        // Simple kinds are shared instances, so reading them allocates nothing.
        if (!isComplex(kind))
            return PRIMITIVES[kind];

        // The TypeCode is known at its offset before its parameters are read, so a recursive
        // indirection within them finds it.
        TypeCodeImpl tc = new TypeCodeImpl(in.orb(), kind);
        // Registered under its position before its parameters are read, so nested indirections
        // back to it resolve to this instance.
        top.addTypeAtPosition(tc, pos);
        int size = in.read_ulong();
        // The length ulong has just been read, so this is the top offset of the encapsulation's
        // endian flag; nested reads add their own offsets to it.
        int start = base + in.get_offset();
        byte[] bytes = in.readOctetSequence(size);
        // The encapsulation is decoded from its own buffer with the outer stream's code sets and
        // GIOP version, and consumeEndian takes the byte order from its first octet.
        CDRInputStream enc = new CDRInputStream(in.orb(), bytes, size);
        enc.setCodeSets(in.getTcsC(), in.getTcsW());
        enc.setGIOPVersion(in.getGIOPMajor(), in.getGIOPMinor());
        enc.consumeEndian();
        // The parameters are filled into the already registered instance, so a cycle through an
        // indirection ends at this object.
        tc.readParameters(enc, new Scope(top, start));
        return tc;
    }

    private void readParameters(CDRReader enc, Scope scope) {
        switch (kind) {
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            content = readTypeCode(enc, scope);
            length = enc.read_ulong();
            return;
        default:
        }
        // Every remaining complex kind starts with a repository id and a name.
        id = enc.read_string();
        name = enc.read_string();
        switch (kind) {
        case TCKind._tk_struct:
        case TCKind._tk_except: {
            int count = enc.read_ulong();
            memberNames = new String[count];
            memberTypes = new TypeCode[count];
            for (int i = 0; i < count; i++) {
                memberNames[i] = enc.read_string();
                memberTypes[i] = readTypeCode(enc, scope);
            }
            break;
        }
        case TCKind._tk_union: {
            discriminator = readTypeCode(enc, scope);
            // Read before the labels because each label's type depends on it.
            defaultIndex = enc.read_long();
            int count = enc.read_ulong();
            memberNames = new String[count];
            memberTypes = new TypeCode[count];
            memberLabels = new Any[count];
            for (int i = 0; i < count; i++) {
                AnyImpl label = new AnyImpl(enc.orb());
                // The default member's label is read as one octet and stored as an octet Any, the
                // form the union constructor treats as default; other labels are read with the
                // discriminator TypeCode.
                if (i == defaultIndex)
                    label.insert_octet(enc.read_octet());
                else
                    label.read_value(enc, discriminator);
                memberLabels[i] = label;
                memberNames[i] = enc.read_string();
                memberTypes[i] = readTypeCode(enc, scope);
            }
            break;
        }
        case TCKind._tk_enum: {
            int count = enc.read_ulong();
            memberNames = new String[count];
            for (int i = 0; i < count; i++)
                memberNames[i] = enc.read_string();
            break;
        }
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            content = readTypeCode(enc, scope);
            break;
        case TCKind._tk_value: {
            typeModifier = enc.read_short();
            // A value type always has a concrete base entry; the kind tk_null means none.
            TypeCodeImpl base = readTypeCode(enc, scope);
            // The shared tk_null instance is turned into a null field, so concrete_base_type
            // reports no base.
            concreteBase = base.kind == TCKind._tk_null ? null : base;
            int count = enc.read_ulong();
            memberNames = new String[count];
            memberTypes = new TypeCode[count];
            memberVisibility = new short[count];
            for (int i = 0; i < count; i++) {
                memberNames[i] = enc.read_string();
                memberTypes[i] = readTypeCode(enc, scope);
                memberVisibility[i] = enc.read_short();
            }
            break;
        }
        default:
            // Object reference, native and abstract interface carry only id and name.
        }
    }

    /**
     * Where an encapsulation being read lies in the outermost stream.
     */
    private static final class Scope {
        /**
         * The outermost reader, which holds the table of TypeCodes by offset.
         */
        final CDRReader top;
        /**
         * Offset in the outermost stream at which the encapsulation's first byte lies.
         */
        final int base;

        Scope(CDRReader top, int base) {
            this.top = top;
            this.base = base;
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The TypeCode this one stands for: itself, or for a recursive placeholder the enclosing
     * TypeCode it has been bound to.
     */
    private TypeCodeImpl actual() {
        if (kind != TK_RECURSIVE)
            return this;
        // An unbound placeholder can be named by id but has no kind or parameters to report.
        if (resolved == null)
            throw new BAD_TYPECODE("Recursive TypeCode " + id + " has no enclosing TypeCode", 0,
                    CompletionStatus.COMPLETED_NO);
        return resolved;
    }

    /**
     * The actual TypeCode, which must be of the given kind.
     */
    private TypeCodeImpl actual(int kind) throws BadKind {
        TypeCodeImpl self = actual();
        // Any other kind, including that of a bound placeholder's target, raises BadKind.
        if (self.kind != kind)
            throw new BadKind();
        return self;
    }

    /**
     * A bound recursive placeholder stands for its enclosing TypeCode; anything else for itself.
     */
    private static TypeCode bound(TypeCode tc) {
        // An unbound placeholder, null and TypeCodes of other implementations come back unchanged.
        if (tc instanceof TypeCodeImpl && ((TypeCodeImpl) tc).resolved != null)
            return ((TypeCodeImpl) tc).resolved;
        return tc;
    }

    /**
     * Binds the recursive placeholders with this TypeCode's id, found anywhere below it, to
     * this TypeCode.
     */
    private void bindRecursive() {
        // The identity map ends the walk at TypeCodes already visited, so cycles and shared
        // subtrees are walked once.
        bind(this, new IdentityHashMap<TypeCode, Boolean>());
    }

    private void bind(TypeCode tc, Map<TypeCode, Boolean> seen) {
        // Stops at null, since instanceof fails on it, and at TypeCodes of other implementations,
        // whose placeholders are never bound here.
        if (!(tc instanceof TypeCodeImpl) || seen.put(tc, Boolean.TRUE) != null)
            return;
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.kind == TK_RECURSIVE) {
            // Binding is done once; a placeholder already bound to a nearer enclosing TypeCode
            // keeps that binding, and placeholders with other ids are left for their own enclosing
            // TypeCode.
            if (t.resolved == null && t.id.equals(id))
                t.resolved = this;
            return;
        }
        for (TypeCode m : t.memberTypes)
            bind(m, seen);
        // Elements, aliased and boxed types and the concrete base are searched as well as members.
        bind(t.content, seen);
        bind(t.concreteBase, seen);
    }

    private void copyFrom(TypeCode tc, boolean compact, Map<TypeCode, TypeCodeImpl> copies) {
        try {
            // The switch goes by this copy's kind, which copyOf or the constructor took from the
            // source.
            switch (kind) {
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                length = tc.length();
                return;
            case TCKind._tk_fixed:
                digits = tc.fixed_digits();
                scale = tc.fixed_scale();
                return;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                length = tc.length();
                content = copyOf(tc.content_type(), orb, compact, copies);
                return;
            default:
                // Simple kinds have no parameters to copy.
                if (!isComplex(kind))
                    return;
            }
            id = tc.id();
            // Compact copies drop names but keep repository ids.
            name = compact ? "" : tc.name();
            switch (kind) {
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                content = copyOf(tc.content_type(), orb, compact, copies);
                return;
            case TCKind._tk_value:
                typeModifier = tc.type_modifier();
                // A TypeCodeImpl reports no base as null; the copy then keeps a null concreteBase.
                if (tc.concrete_base_type() != null)
                    concreteBase = copyOf(tc.concrete_base_type(), orb, compact, copies);
                break;
            case TCKind._tk_union:
                discriminator = copyOf(tc.discriminator_type(), orb, compact, copies);
                defaultIndex = tc.default_index();
                break;
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_enum:
                break;
            // Object reference, native and abstract interface have only an id and name, which are
            // already copied.
            default:
                return;
            }
            int count = tc.member_count();
            memberNames = new String[count];
            for (int i = 0; i < count; i++)
                memberNames[i] = compact ? "" : tc.member_name(i);
            // Enums have names only, and member_type would raise BadKind for them.
            if (kind == TCKind._tk_enum)
                return;
            memberTypes = new TypeCode[count];
            for (int i = 0; i < count; i++)
                memberTypes[i] = copyOf(tc.member_type(i), orb, compact, copies);
            if (kind == TCKind._tk_union) {
                memberLabels = new Any[count];
                for (int i = 0; i < count; i++)
                    memberLabels[i] = tc.member_label(i);
            } else if (kind == TCKind._tk_value) {
                memberVisibility = new short[count];
                for (int i = 0; i < count; i++)
                    memberVisibility[i] = tc.member_visibility(i);
            }
        } catch (BadKind | Bounds e) {
            // Any BadKind or Bounds from the source means it does not fit its own kind, and is
            // reported as BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private static TypeCodeImpl copyOf(TypeCode tc, ORB orb, boolean compact, Map<TypeCode, TypeCodeImpl> copies) {
        if (tc instanceof TypeCodeImpl)
            tc = ((TypeCodeImpl) tc).actual();
        TypeCodeImpl copy = copies.get(tc);
        if (copy != null)
            return copy;
        int kind = tc.kind().value();
        // Simple TypeCodeImpl instances hold no nested references and are shared instead of
        // copied; simple TypeCodes of other implementations are still copied.
        if (tc instanceof TypeCodeImpl && !isComplex(kind))
            return (TypeCodeImpl) tc;
        copy = new TypeCodeImpl(orb, kind);
        // Registered before copyFrom runs, so nested references back to tc find this copy.
        copies.put(tc, copy);
        copy.copyFrom(tc, compact, copies);
        return copy;
    }

    /**
     * Compares two TypeCodes, which may be of any implementation. A pair met again while
     * comparing (a recursive TypeCode) is taken as equal.
     */
    private static boolean compare(TypeCode a, TypeCode b, boolean exact, List<TypeCode[]> seen) {
        // Identity decides at once, including two null arguments.
        if (a == b)
            return true;
        if (b == null)
            return false;
        try {
            if (!exact) {
                // Only non-exact comparison sees through aliases; equal requires the aliases
                // themselves to match.
                a = unalias(a);
                b = unalias(b);
            }
            int kind = a.kind().value();
            if (kind != b.kind().value())
                return false;
            // Pairs are matched by identity in order, so a comparison of a recursive TypeCode with
            // another ends when the same pair comes back through a member. Example: two list
            // structs each holding a sequence of themselves reach the struct pair again and take
            // it as equal.
            for (TypeCode[] pair : seen) {
                if (pair[0] == a && pair[1] == b)
                    return true;
            }
            seen.add(new TypeCode[] { a, b });

            if (hasId(kind)) {
                if (exact) {
                    if (!a.id().equals(b.id()) || !a.name().equals(b.name()))
                        return false;
                } else if (a.id().length() > 0 && b.id().length() > 0) {
                    return a.id().equals(b.id());
                }
            }
            switch (kind) {
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                return a.length() == b.length();
            case TCKind._tk_fixed:
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                return a.length() == b.length() && compare(a.content_type(), b.content_type(), exact, seen);
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                return compare(a.content_type(), b.content_type(), exact, seen);
            case TCKind._tk_union:
                if (!compare(a.discriminator_type(), b.discriminator_type(), exact, seen)
                        || a.default_index() != b.default_index())
                    return false;
                break;
            case TCKind._tk_value: {
                if (a.type_modifier() != b.type_modifier())
                    return false;
                // No concrete base and a tk_null one are the same.
                TypeCode baseA = a.concrete_base_type();
                TypeCode baseB = b.concrete_base_type();
                if (!compare(baseA == null ? PRIMITIVES[TCKind._tk_null] : baseA,
                        baseB == null ? PRIMITIVES[TCKind._tk_null] : baseB, exact, seen))
                    return false;
                break;
            }
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_enum:
                break;
            default:
                // Simple kinds, object references, native and abstract interfaces match on kind
                // and, where exact, id and name.
                return true;
            }
            int count = a.member_count();
            if (count != b.member_count())
                return false;
            for (int i = 0; i < count; i++) {
                // Member names count only for an exact comparison.
                if (exact && !a.member_name(i).equals(b.member_name(i)))
                    return false;
                if (kind == TCKind._tk_enum)
                    continue;
                if (!compare(a.member_type(i), b.member_type(i), exact, seen))
                    return false;
                // The default member's label is skipped because it is only the placeholder octet,
                // not a discriminator value.
                if (kind == TCKind._tk_union && i != a.default_index()
                        && !a.member_label(i).equal(b.member_label(i)))
                    return false;
                if (kind == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))
                    return false;
            }
            return true;
        } catch (BadKind | Bounds e) {
            // A BadKind or Bounds from either side, such as a TypeCode of another implementation
            // with inconsistent parameters, counts as a mismatch.
            return false;
        }
    }

    private static TypeCode unalias(TypeCode tc) throws BadKind {
        // Follows a chain of aliases to the first TypeCode that is not an alias.
        while (tc.kind().value() == TCKind._tk_alias)
            tc = tc.content_type();
        return tc;
    }

    private static boolean isEnclosing(List<TypeCodeImpl> enclosing, TypeCodeImpl tc) {
        // Identity, not equality, so a distinct but equal TypeCode elsewhere in the tree is
        // written in full rather than as an indirection.
        for (TypeCodeImpl e : enclosing) {
            if (e == tc)
                return true;
        }
        return false;
    }

    /**
     * Kinds whose parameters are written as an encapsulation.
     */
    private static boolean isComplex(int kind) {
        // These are the kinds written with a length-prefixed encapsulation, recorded for
        // indirections and copied field by field; string, wstring and fixed carry parameters
        // inline instead.
        switch (kind) {
        case TCKind._tk_objref:
        case TCKind._tk_struct:
        case TCKind._tk_union:
        case TCKind._tk_enum:
        case TCKind._tk_sequence:
        case TCKind._tk_array:
        case TCKind._tk_alias:
        case TCKind._tk_except:
        case TCKind._tk_value:
        case TCKind._tk_value_box:
        case TCKind._tk_native:
        case TCKind._tk_abstract_interface:
            return true;
        default:
            return false;
        }
    }

    /**
     * Kinds with a repository id and a name.
     */
    private static boolean hasId(int kind) {
        // Sequence and array are complex but carry only an element type and a bound.
        return isComplex(kind) && kind != TCKind._tk_sequence && kind != TCKind._tk_array;
    }
}
