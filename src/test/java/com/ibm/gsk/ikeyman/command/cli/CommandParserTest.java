/*
 * Checks that CommandParser.parse turns an argument list into a ParameterMap holding a command
 * type and parameter values, and that malformed lines are refused with a matching ExceptionReason.
 * It also checks that KeymanSettings lets a system property replace a shipped default. The tests
 * share no state except that system property, which the last test sets and then clears in a
 * finally block.
 */
package com.ibm.gsk.ikeyman.command.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.util.KeymanSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The command-line rules: objects, actions, parameters, and the settings they read.
 */
class CommandParserTest {

    @Test
    void parsesObjectActionAndParameters() throws KeyManagerException {
        // The object name is upper case here ("-KEYDB") and still yields CreateDB together with
        // "-create", so case in object names is not significant.
        ParameterMap map = CommandParser.parse("-KEYDB", "-create", "-db", "k.kdb", "-pw", "one", "-stash",
            "-expire", "30");
        assertEquals(CommandType.CreateDB, map.getCommandType());
        assertEquals("k.kdb", map.get(Parameter.DatabaseName));
        // The value-less flag -stash is stored as Boolean.TRUE, while -expire keeps its value as
        // the string "30", not a number.
        assertEquals("one", map.get(Parameter.Password));
        assertEquals("30", map.get(Parameter.Expire));
        assertEquals(Boolean.TRUE, map.get(Parameter.StashPassword));
    }

    @Test
    void takesASecondPasswordAndAnEmptyLineAsHelp() throws KeyManagerException {
        // -pw appears twice; the second one is kept as SecondPassword ("three") rather than
        // refused as a duplicate, unlike the repeated -db in the rows below.
        ParameterMap map = CommandParser.parse("-cert", "-import", "-db", "a.kdb", "-pw", "one",
            "-target", "b.kdb", "-target_pw", "two", "-pw", "three");
        assertEquals("three", map.get(Parameter.SecondPassword));
        // An argument list with no entries parses to the Help command instead of failing.
        assertEquals(CommandType.Help, CommandParser.parse().getCommandType());
    }

    @ParameterizedTest
    @CsvSource({"-keydb -bogus, INVALID_ACTION", "-bogus -create, INVALID_OBJECT",
        "-keydb -create -db, MISSING_PARAMETER_VALUE", "-keydb -create -db a -db b, DUPLICATE_PARAMETER",
        "-keydb -create -zzz 1, UNKNOWN_PARAMETER"})
    void refusesWhatItCannotRead(String line, ExceptionReason reason) {
        // Each CSV row is split on single spaces into tokens; JUnit converts the second column to
        // the ExceptionReason constant of that name.
        KeyManagerException e = assertThrows(KeyManagerException.class, () -> CommandParser.parse(line.split(" ")));
        assertEquals(reason, e.getReason());
    }

    @Test
    void aSystemPropertyOverridesAShippedSetting() {
        KeymanSettings.Setting setting = KeymanSettings.Setting.DefaultKeySize;
        // The shipped default is 2048 while no system property is set.
        assertEquals(2048, setting.getInteger());
        System.setProperty(setting.getPropertyKey(), "3072");
        try {
            assertEquals(3072, setting.getInteger());
            System.setProperty(setting.getPropertyKey(), "many");
            // A value that is not a number does not throw; getInteger falls back to the shipped
            // 2048.
            assertEquals(2048, setting.getInteger());
        } finally {
            // Clearing the property in finally keeps the override from leaking into later tests,
            // even when an assertion fails.
            System.clearProperty(setting.getPropertyKey());
        }
    }
}
