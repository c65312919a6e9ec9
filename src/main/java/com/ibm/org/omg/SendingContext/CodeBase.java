package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The IDL interface SendingContext::CodeBase: the sending context that
 * describes the value types of the side that sent them.
 */
public interface CodeBase extends org.omg.SendingContext.RunTime {

    /**
     * The full description of the value type with the repository id.
     */
    FullValueDescription meta(String repId);
}
