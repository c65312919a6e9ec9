/*
 * Checks a binary result record and turns any non-zero result into an IOException whose text is
 * built from a table of message strings. checkResults reads four big-endian ints from
 * resultsBytes: a function code, then a block, section and message value. An all-zero triple, or a
 * null buffer, returns quietly. Any other triple first picks a shared message, then may have it
 * replaced by a function-specific one, and falls back to a default text. The message is combined
 * with userid and alias labels decoded by zByteArrayToString. The static initializer must fill
 * decodedStrings, debug, className and CodePage_Cp1047 before any method runs, since every path
 * reads them.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Every method reads the static strings by index into decodedStrings, so the meaning of an index
 * is fixed only by where it is used below.
 */
public class RACFResults 
{
  /**
   * Assigned once in the static initializer. Every trace call is wrapped in a null check, so
   * nothing is traced whenever this stays null.
   */
  private static Debug debug = null;
  /**
   * checkResults reads the first 16 bytes as four ints and ignores anything after them. A null
   * value means there is nothing to check.
   */
  private byte[] resultsBytes = null;
  /**
   * Decoded through zByteArrayToString. Null gives an empty userid label in the exception text.
   */
  private byte[] useridBytes = null;
  /**
   * Treated like useridBytes: null gives an empty alias label, and otherwise the decoded text is
   * placed before the userid label.
   */
  private byte[] aliasBytes = null;

  /**
   * These are compared only with the first int of the result record. Any other function code, such
   * as 10, gets only the shared messages chosen before the function switch.
   */
  private static final int functionNewRing   = 7;
  private static final int functionDataPut   = 8;
  private static final int functionDataRemove= 9;
  private static final int functionDataRefresh= 11;

  /**
   * Only traces entry and exit. All three byte fields stay null, so checkResults on a new instance
   * returns without reading anything.
   */
  public RACFResults()
  {
    if (debug != null)
    {
      debug.entry(16384L, 
                  className, 
                  decodedStrings[0]);
                  
      debug.exit(16384L, 
                 className, 
                 decodedStrings[0]);
    }
  }

  /**
   * Returns normally only for a null buffer or an all-zero triple. Every other path ends by
   * throwing IOException, either for a short or unreadable buffer or with the composed result
   * message.
   */
  public void checkResults()
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, 
                  className, 
                  decodedStrings[35]);
    }

    // Returning here means there is no result to judge, which is not the same as a failure. No
    // exception is raised.
    if (resultsBytes == null)
    {
      if (debug != null)
      {
        debug.text(16384L, 
                   className, 
                   decodedStrings[35], 
                   decodedStrings[25]);
                   
        debug.exit(16384L, 
                   className, 
                   decodedStrings[35]);
      }
      return;
    }

    // DataInputStream reads ints in big-endian order, four bytes each.
    ByteArrayInputStream bais = new ByteArrayInputStream(resultsBytes);
    DataInputStream dis = new DataInputStream(bais);
    int function = 0;
    int racfwdsa_messageBlock_block = 0;
    int racfwdsa_messageBlock_section = 0;
    int racfwdsa_messageBlock_message = 0;
    try
    {
      // With bytes 00000008 00000004 00000004 0000000C, the reads give function 8, block 4,
      // section 4 and message 12. A buffer shorter than 16 bytes makes one of these reads throw,
      // which is handled below.
      function = dis.readInt();

      racfwdsa_messageBlock_block   = dis.readInt();
      racfwdsa_messageBlock_section = dis.readInt();
      racfwdsa_messageBlock_message = dis.readInt();

      // Reached only when all four reads succeed. A stream over an in-memory array holds no
      // outside resource.
      dis.close();
    }
    catch(IOException ioe)
    {
      if (debug != null)
      {
        debug.exception(16384L, 
                        className, 
                        decodedStrings[35], 
                        ioe);
      }

      // Only the original exception's message text is kept, behind the prefix in entry 15. The
      // original exception is not attached as a cause.
      throw new IOException(decodedStrings[15] + ioe.getMessage());
    }
    // A zero block, section and message means success whatever the function code is, so no message
    // lookup happens.
    if (
        (racfwdsa_messageBlock_block == 0) &&
        (racfwdsa_messageBlock_section == 0) &&
        (racfwdsa_messageBlock_message == 0)
       )
    {
      if (debug != null)
      {
        debug.text(16384L, 
                   className, 
                   decodedStrings[35], 
                   decodedStrings[4]);

        debug.exit(16384L, 
                   className, 
                   decodedStrings[35]);
      }

      return;
    }

    // Joins the three values with entry 36 between them. For 8, 8, 32 this is "8", entry 36, "8",
    // entry 36, "32". It appears at the very end of the exception text.
    String sequence = 
      "" + racfwdsa_messageBlock_block + 
       decodedStrings[36] +
      racfwdsa_messageBlock_section +
       decodedStrings[36] +
      racfwdsa_messageBlock_message + "";  

    // Either result is null when its byte field is null. A charset that cannot be loaded makes
    // these calls throw IOException out of checkResults.
    String decodedUserid = zByteArrayToString(useridBytes);
    String decodedAlias = zByteArrayToString(aliasBytes);

    // A null userid gives an empty label. Otherwise the label is entry 5 followed by the decoded
    // userid.
    String useridLabel = 
      "" + ((decodedUserid == null) ? "" : 
                                     decodedStrings[5] +
                                     decodedUserid + "");

    // Built the same way as the userid label, using entry 46 as the prefix.
    String aliasLabel = 
      "" + ((decodedAlias == null) ? "" : 
                                     decodedStrings[46] +
                                     decodedAlias + "");

    // Entry 37 is the opening for every function except the refresh code, which replaces it with
    // entry 12.
    String beginningText = new String(decodedStrings[37]);
    // Stays null unless one of the lookups below matches. The null is then replaced by the default
    // entry 45.
    String specificText = null;

    // Messages shared by all functions; function specific ones below may override them.
    if (
        (racfwdsa_messageBlock_block == 4)
        && 
        (racfwdsa_messageBlock_section == 0)
        && 
        (racfwdsa_messageBlock_message == 0)
       )
    {
      // Only the exact triple 4, 0, 0 matches here. For example, 4, 0, 4 goes on to the default
      // text unless a function-specific case picks it.
      specificText = new String(decodedStrings[26]);
    }
    else if (
             (racfwdsa_messageBlock_block == 8)
             && 
             (racfwdsa_messageBlock_section == 8)
            )
    {
      // For block 8 and section 8, only the messages 4 through 28 in steps of 4, and 72, have
      // shared texts. Other message values leave specificText null, so a function case below may
      // still fill it.
      switch (racfwdsa_messageBlock_message)
      {
        case 4:{
                 specificText = new String(decodedStrings[16]);
               }
               break;
        case 8:{
                 specificText = new String(decodedStrings[6]);
               }
               break;
        case 12:{
                 specificText = new String(decodedStrings[47]);
               }
               break;
        case 16:{
                 specificText = new String(decodedStrings[38]);
               }
               break;
        case 20:{
                 specificText = new String(decodedStrings[27]);
               }
               break;
        case 24:{
                 specificText = new String(decodedStrings[17]);
               }
               break;
        case 28:{
                 specificText = new String(decodedStrings[7]);
               }
               break;
        case 72:{
                 specificText = new String(decodedStrings[48]);
               }
               break;
      }
    }
    
    // Each case ends in break, so at most one function's table is applied. For function 7 with 8,
    // 8, 4, no override matches and the shared entry 16 stays. With 8, 8, 32, entry 39 replaces
    // the null.
    switch (function)
    {
      // Overrides apply only under block 8 and section 8, and only for messages 32 to 44. Every
      // other triple keeps whatever the shared lookup chose.
      case functionNewRing:{
                              if (
                                  (racfwdsa_messageBlock_block == 8)
                                  && 
                                  (racfwdsa_messageBlock_section == 8)
                                 )
                              {
                                switch (racfwdsa_messageBlock_message)
                                {
                                  case 32:{
                                            specificText = new String(decodedStrings[39]);
                                          }
                                          break;
                                  case 36:{
                                            specificText = new String(decodedStrings[28]);
                                          }
                                          break;
                                  case 40:{
                                            specificText = new String(decodedStrings[18]);
                                          }
                                          break;
                                  case 44:{
                                            specificText = new String(decodedStrings[8]);
                                          }
                                          break;
                                }
                              }
                              break;
                           }
      // Block 4 and section 4 is handled only here and in the remove case. For function 8 with 4,
      // 4, 12, the result is entry 19. Under block 8 and section 8, message 72 is not listed, so
      // the shared entry 48 stays in place.
      case functionDataPut:{
                              if (
                                  (racfwdsa_messageBlock_block == 4)
                                  && 
                                  (racfwdsa_messageBlock_section == 4)
                                 )
                              {
                                switch (racfwdsa_messageBlock_message)
                                {
                                  case 0:{
                                           specificText = new String(decodedStrings[49]);
                                         }
                                         break;
                                  case 4:{
                                           specificText = new String(decodedStrings[40]);
                                         }
                                         break;
                                  case 8:{
                                           specificText = new String(decodedStrings[29]);
                                         }
                                         break;
                                  case 12:{
                                            specificText = new String(decodedStrings[19]);
                                          }
                                          break;
                                  case 16:{
                                            specificText = new String(decodedStrings[9]);
                                          }
                                          break;
                                }
                              }
                              else
                              if (
                                  (racfwdsa_messageBlock_block == 8)
                                  && 
                                  (racfwdsa_messageBlock_section == 8)
                                 )
                              {
                                // Messages 32 to 92 in steps of 4 are listed except 72 and 88.
                                // Message 88 is not in the shared table either, so it ends with
                                // the default entry 45.
                                switch (racfwdsa_messageBlock_message)
                                {
                                  case 32:{
                                            specificText = new String(decodedStrings[50]);
                                          }
                                          break;
                                  case 36:{
                                            specificText = new String(decodedStrings[41]);
                                          }
                                          break;
                                  case 40:{
                                            specificText = new String(decodedStrings[30]);
                                          }
                                          break;
                                  case 44:{
                                           specificText = new String(decodedStrings[20]);
                                         }
                                         break;
                                  case 48:{
                                           specificText = new String(decodedStrings[10]);
                                         }
                                         break;
                                  case 52:{
                                           specificText = new String(decodedStrings[51]);
                                         }
                                         break;
                                  case 56:{
                                           specificText = new String(decodedStrings[42]);
                                         }
                                         break;
                                  case 60:{
                                             specificText = new String(decodedStrings[31]);
                                           }
                                           break;
                                  case 64:{
                                             specificText = new String(decodedStrings[21]);
                                           }
                                           break;
                                  case 68:{
                                             specificText = new String(decodedStrings[11]);
                                           }
                                           break;
                                  case 76:{
                                             specificText = new String(decodedStrings[52]);
                                           }
                                           break;
                                  case 80:{
                                             specificText = new String(decodedStrings[43]);
                                           }
                                           break;
                                  case 84:{
                                             specificText = new String(decodedStrings[32]);
                                           }
                                           break;
                                  case 92:{
                                             specificText = new String(decodedStrings[22]);
                                           }
                                           break;
                                }
                              }
                              break;
                           }
      // The 8, 8 table reuses entries that other cases also use. Message 32 gives entry 50, as for
      // function 8, and message 40 gives entry 32, which function 8 uses for message 84.
      case functionDataRemove:{
                                 if (
                                     (racfwdsa_messageBlock_block == 4)
                                     && 
                                     (racfwdsa_messageBlock_section == 4)
                                    )
                                 {
                                   switch (racfwdsa_messageBlock_message)
                                   {
                                     case 0:{
                                              specificText = new String(decodedStrings[44]);
                                            }
                                            break;
                                     case 4:{
                                              specificText = new String(decodedStrings[33]);
                                            }
                                            break;
                                     case 8:{
                                              specificText = new String(decodedStrings[23]);
                                            }
                                            break;
                                     case 12:{
                                               specificText = new String(decodedStrings[13]);
                                             }
                                             break;
                                   }
                                 }
                                 else
                                 if (
                                     (racfwdsa_messageBlock_block == 8)
                                     && 
                                     (racfwdsa_messageBlock_section == 8)
                                    )
                                 {
                                   switch (racfwdsa_messageBlock_message)
                                   {
                                     case 32:{
                                               specificText = new String(decodedStrings[50]);
                                             }
                                             break;
                                     case 36:{
                                               specificText = new String(decodedStrings[54]);
                                             }
                                             break;
                                     case 40:{
                                               specificText = new String(decodedStrings[32]);
                                             }
                                             break;
                                   }
                                 }
                                 break;
                              }
      // beginningText changes for every triple under this function, even when the specific text
      // ends up as the shared text or the default.
      case functionDataRefresh:{
                                  beginningText = new String(decodedStrings[12]);
                                  // Only the exact triple 4, 4, 0 gets its own text here. Every
                                  // other triple keeps the shared lookup result or gets the
                                  // default.
                                  if (
                                      (racfwdsa_messageBlock_block == 4)
                                      && 
                                      (racfwdsa_messageBlock_section == 4)
                                      && 
                                      (racfwdsa_messageBlock_message == 0)
                                     )
                                  {
                                    specificText = new String(decodedStrings[53]);
                                  }
                                 break;
                               }
    }
    // The fallback for any triple that no table matched. For example, function 7 with 8, 4, 4 ends
    // here.
    if (specificText == null)
    {
      specificText = new String(decodedStrings[45]);
    }

    // The parts are joined in this order: entry 34, beginning text, specific text, entry 24, the
    // function number, the alias label, the userid label, entry 14 and the sequence. Changing this
    // order changes the text that callers see in the exception message.
    String fullText = new String
    (
      decodedStrings[34] +
      beginningText + 
      specificText +
      decodedStrings[24] +
      function + 
      "" + 
      aliasLabel +
      useridLabel + 
      decodedStrings[14] +
      sequence
    );
        
    if (debug != null)
    {
      debug.text(16384L, 
                 className, 
                 decodedStrings[35], 
                 fullText);

      debug.exit(16384L, 
                 className, 
                 decodedStrings[35]);
    }

    // Reached for every non-zero triple, so getting this far always means failure.
    throw new IOException(fullText);
  }

  /**
   * Returns null for a null array, and otherwise the bytes decoded with the charset whose name is
   * held in CodePage_Cp1047. If that charset is not supported, the result is an IOException with
   * entry 1 as its prefix, not an UnsupportedEncodingException.
   */
  public static String zByteArrayToString(byte[] s)
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, 
                  className, 
                  decodedStrings[3]);
    }

    String decoded = null;
    // The null result is what lets checkResults leave out the userid and alias labels.
    if (s == null)
    {
      if (debug != null)
      {
        debug.text(16384L, 
                   className, 
                   decodedStrings[3], 
                   decodedStrings[2]);

        debug.exit(16384L, 
                   className, 
                   decodedStrings[3]);
      }

      return(decoded);
    }
    try
    {
      decoded = new String(s, CodePage_Cp1047);
    }
    catch (UnsupportedEncodingException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, 
                        className, 
                        decodedStrings[3], 
                        e);
      }

      // The UnsupportedEncodingException is joined into the message text by string concatenation
      // and is not attached as a cause.
      throw new IOException (decodedStrings[1] + e);
    }

    if (debug != null)
    {
      debug.exit(16384L, 
                 className, 
                 decodedStrings[3], 
                 decoded);
    }

    return (decoded);
  }

  /**
   * Strings of two or more characters come back as a plain char array. A shorter one also has its
   * first char XORed with 125 before decodeString applies its own key to it.
   */
  private static char[] toKeyedChars(String clearString) 
  {
    char [] clearChars = clearString.toCharArray();
    if (clearChars.length < 2)
    {
      clearChars[0] ^= 125;
    }    
    return clearChars;
  }
 
  /**
   * XORs each char in place with a key picked by its position modulo 5. The keys are 68, 98, 121,
   * 25 and 125 in that order. For example, index 7 gives 7 % 5 = 2, so the key is 121. The passed
   * array is changed in place. The result is interned, so equal decoded strings share one
   * instance.
   */
  private static String decodeString(char[] stringChars)
  {
    char keyChar = 0;
    int charsLength = stringChars.length;
    for(int i = 0; i<charsLength;i++)
    {
      switch(i % 5) 
      {
          case 0:
            keyChar = 68;
            break;
          case 1:
            keyChar = 98;
            break;
          case 2:
            keyChar = 121;
            break;
          case 3:
            keyChar = 25;
            break;
          default:
            keyChar = 125;
            break;
      }
      stringChars[i] ^= keyChar;
    }
    
    return new String(stringChars).intern();
  }
 
  
  /**
   * Runs once when the class is loaded, before any method can run. The first loop fills all 55
   * table slots, and the second sets debug, className and CodePage_Cp1047 in that order.
   */
  static
  {
    // Decodes the message table, then the debug name, class name and code page.
    String clearStrings[] = new String[55];
    String state = "";
    // Starting at -1 sends the first pass to the default branch, which is how slot 0 gets filled
    // before the numbered steps begin.
    int action = -1;
    int clearStringsIndex = 0;
    collecting:
    while (true)
    {
      // The slot written in each pass is the one the previous pass chose. Pass one writes slot 0,
      // then action 0 selects slot 1, and so on. Action k writes slot k + 1 and selects slot k +
      // 2, until action 53 leaves after slot 54 is written, so each slot is written exactly once.
      clearStrings[clearStringsIndex] = decodeString(toKeyedChars(state));
      switch (action)
      {
        case 0:
          clearStringsIndex = 2;
          state = "";
          action = 1;
          continue;
        case 1:
          clearStringsIndex = 3;
          state = "";
          action = 2;
          continue;
        case 2:
          clearStringsIndex = 4;
          state = "";
          action = 3;
          continue;
        case 3:
          clearStringsIndex = 5;
          state = "";
          action = 4;
          continue;
        case 4:
          clearStringsIndex = 6;
          state = "";
          action = 5;
          continue;
        case 5:
          clearStringsIndex = 7;
          state = "";
          action = 6;
          continue;
        case 6:
          clearStringsIndex = 8;
          state = "";
          action = 7;
          continue;
        case 7:
          clearStringsIndex = 9;
          state = "";
          action = 8;
          continue;
        case 8:
          clearStringsIndex = 10;
          state = "";
          action = 9;
          continue;
        case 9:
          clearStringsIndex = 11;
          state = "";
          action = 10;
          continue;
        case 10:
          clearStringsIndex = 12;
          state = "";
          action = 11;
          continue;
        case 11:
          clearStringsIndex = 13;
          state = "";
          action = 12;
          continue;
        case 12:
          clearStringsIndex = 14;
          state = "";
          action = 13;
          continue;
        case 13:
          clearStringsIndex = 15;
          state = "";
          action = 14;
          continue;
        case 14:
          clearStringsIndex = 16;
          state = "";
          action = 15;
          continue;
        case 15:
          clearStringsIndex = 17;
          state = "";
          action = 16;
          continue;
        case 16:
          clearStringsIndex = 18;
          state = "";
          action = 17;
          continue;
        case 17:
          clearStringsIndex = 19;
          state = "";
          action = 18;
          continue;
        case 18:
          clearStringsIndex = 20;
          state = "";
          action = 19;
          continue;
        case 19:
          clearStringsIndex = 21;
          state = "";
          action = 20;
          continue;
        case 20:
          clearStringsIndex = 22;
          state = "";
          action = 21;
          continue;
        case 21:
          clearStringsIndex = 23;
          state = "";
          action = 22;
          continue;
        case 22:
          clearStringsIndex = 24;
          state = "";
          action = 23;
          continue;
        case 23:
          clearStringsIndex = 25;
          state = "";
          action = 24;
          continue;
        case 24:
          clearStringsIndex = 26;
          state = "";
          action = 25;
          continue;
        case 25:
          clearStringsIndex = 27;
          state = "";
          action = 26;
          continue;
        case 26:
          clearStringsIndex = 28;
          state = "";
          action = 27;
          continue;
        case 27:
          clearStringsIndex = 29;
          state = "";
          action = 28;
          continue;
        case 28:
          clearStringsIndex = 30;
          state = "";
          action = 29;
          continue;
        case 29:
          clearStringsIndex = 31;
          state = "";
          action = 30;
          continue;
        case 30:
          clearStringsIndex = 32;
          state = "";
          action = 31;
          continue;
        case 31:
          clearStringsIndex = 33;
          state = "";
          action = 32;
          continue;
        case 32:
          clearStringsIndex = 34;
          state = "";
          action = 33;
          continue;
        case 33:
          clearStringsIndex = 35;
          state = "";
          action = 34;
          continue;
        case 34:
          clearStringsIndex = 36;
          state = "";
          action = 35;
          continue;
        case 35:
          clearStringsIndex = 37;
          state = "";
          action = 36;
          continue;
        case 36:
          clearStringsIndex = 38;
          state = "";
          action = 37;
          continue;
        case 37:
          clearStringsIndex = 39;
          state = "";
          action = 38;
          continue;
        case 38:
          clearStringsIndex = 40;
          state = "";
          action = 39;
          continue;
        case 39:
          clearStringsIndex = 41;
          state = "";
          action = 40;
          continue;
        case 40:
          clearStringsIndex = 42;
          state = "";
          action = 41;
          continue;
        case 41:
          clearStringsIndex = 43;
          state = "";
          action = 42;
          continue;
        case 42:
          clearStringsIndex = 44;
          state = "";
          action = 43;
          continue;
        case 43:
          clearStringsIndex = 45;
          state = "";
          action = 44;
          continue;
        case 44:
          clearStringsIndex = 46;
          state = "";
          action = 45;
          continue;
        case 45:
          clearStringsIndex = 47;
          state = "";
          action = 46;
          continue;
        case 46:
          clearStringsIndex = 48;
          state = "";
          action = 47;
          continue;
        case 47:
          clearStringsIndex = 49;
          state = "";
          action = 48;
          continue;
        case 48:
          clearStringsIndex = 50;
          state = "";
          action = 49;
          continue;
        case 49:
          clearStringsIndex = 51;
          state = "";
          action = 50;
          continue;
        case 50:
          clearStringsIndex = 52;
          state = "";
          action = 51;
          continue;
        case 51:
          clearStringsIndex = 53;
          state = "";
          action = 52;
          continue;
        case 52:
          clearStringsIndex = 54;
          state = "";
          action = 53;
          continue;
        case 53:
          // Leaves both the switch and the labelled loop. A plain break here would only leave the
          // switch and start another pass.
          break collecting;
        default:
          clearStringsIndex = 1;
          state = "";
          action = 0;
          continue;
      }
    }
    // Assigning the final field here is allowed although it is declared further down, and it must
    // happen exactly once on every path through the initializer.
    decodedStrings = (clearStrings);
    
    // As in the first loop, -1 selects the default branch first. So debug is set from the first
    // decoded string, then className, then the code page name.
    int stringIndex = -1;
    lookup:
    while (true)
    {
      String decodedString = decodeString(toKeyedChars(""));
      switch (stringIndex)
      {
        case 0:
          className = decodedString;
          stringIndex = 1;
          continue;
        case 1:
          CodePage_Cp1047 = decodedString;
          // Leaves the loop after the third value. Without the labelled break the loop would never
          // end.
          break lookup;
        default:
          // The decoded string is the name passed to Debug.getInstance. The null checks in every
          // method assume that the returned value may be null.
          debug = Debug.getInstance(decodedString);
          stringIndex = 0;
          continue;
      }
    }
  }
  /**
   * Holds 55 entries, and the indices 0 to 54 are used directly by checkResults,
   * zByteArrayToString and the constructor. Adding a message means growing the array and the step
   * chain in the static initializer together.
   */
  private static final String [] decodedStrings;
  
 
  /**
   * Has no initializer on purpose. It is declared after the static block, so an initializer here
   * would run after the block and overwrite the value that the block assigned.
   */
  private static 
  String className;
    
  /**
   * Read only as the charset name in zByteArrayToString. Like className, it must not be given an
   * initializer, or the value set by the static block would be replaced.
   */
  private static
  String CodePage_Cp1047;
}
