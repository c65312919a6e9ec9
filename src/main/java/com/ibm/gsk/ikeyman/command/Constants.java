/*
 * Holds the command-line grammar of the key manager and the tables that turn its text into typed
 * values. A command is picked by an object flag such as -cert (CommandObject) plus an action flag
 * (CommandType). Action flags repeat across objects, so -create means CreateDB under -keydb and
 * CreateSSCert under -cert. Parameter pairs each option flag with an extractor and with a parser
 * kept in a shared static table, and validate runs values through that table; a -keyalg or
 * -sig_alg check can swap the parser used by the next -size check. The remaining enums supply the
 * value sets those parsers accept: signature algorithms, list filters, encryption strengths, and
 * keystore database types with their support checks, file defaults and creators.
 */
package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.cli.ExtractorFactory;
import com.ibm.gsk.ikeyman.command.cli.TokeniserFactory;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.gui.panels.FileNameEnum;
import com.ibm.gsk.ikeyman.io.CertificateWriter;
import com.ibm.gsk.ikeyman.keystore.KeyStoreProxyCreatorFactory;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory;
import com.ibm.gsk.ikeyman.keystore.entry.X509Version;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.ComparatorFactory;
import com.ibm.gsk.ikeyman.util.FileName;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.gsk.ikeyman.util.KeymanUtil;
import com.ibm.gsk.ikeyman.util.TypeDisplayerFactory;

import java.security.Signature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class stores constant values used in the command module, including the
 * syntax of the command line.
 */
public interface Constants {
    /**
     * Object flag that opens a command line, such as -keydb or -cert, together with the action
     * flags allowed after it. The action list is built once, while the enum loads, and keeps only
     * actions whose own setting was on at that moment. The object's own isEnabled reads its
     * setting on every call. So SecKey can be switched off later, but the action list of any
     * object stays exactly as it was built.
     */
    enum CommandObject {
        /**
         * Five of the six objects pass a null setting, so isEnabled is always true for them;
         * SecKey alone depends on SecretKeyFunctionEnabled. Actions go into the list in the
         * varargs order written here, not in CommandType declaration order, so RenameCert sits
         * among the -cert actions even though CommandType declares it last. Version and Help each
         * hold a single action whose own flag is null, so the object flag alone forms the whole
         * command for them.
         */
        KeyDB("-keydb",
              null,
              CommandType.ChangeDBPassword, // $NON-NLS$
              CommandType.ConvertDB,
              CommandType.CreateDB,
              CommandType.DeleteDB,
              CommandType.DisplayDBPasswordExpiry,
              CommandType.ListSupportedDBTypes,
              CommandType.StashDBPassword), Cert("-cert", // $NON-NLS$
                                                 null,
                                                 CommandType.AddCert,
                                                 CommandType.CreateSSCert,
                                                 CommandType.DeleteCert,
                                                 CommandType.DisplayCert,
                                                 CommandType.ExportCert,
                                                 CommandType.ExtractCert,
                                                 CommandType.DisplayDefaultCert,
                                                 CommandType.ImportCert,
                                                 CommandType.ListCerts,
                                                 CommandType.ListSigners,
                                                 CommandType.ModifyCert,
                                                 CommandType.Populate,
                                                 CommandType.ReceiveCert,
                                                 CommandType.RenameCert,
                                                 CommandType.SetDefaultCert,
                                                 CommandType.SignCert), CertReq("-certreq", // $NON-NLS$
                                                                                null,
                                                                                CommandType.CreateCertRequest,
                                                                                CommandType.DeleteCertRequest,
                                                                                CommandType.DisplayCertRequest,
                                                                                CommandType.ExtractCertRequest,
                                                                                CommandType.ListCertRequests,
                                                                                CommandType.RecreateCertRequest), SecKey(
                                                                                                                         "-seckey", // $NON-NLS$
                                                                                                                         KeymanSettings.Setting.SecretKeyFunctionEnabled,
                                                                                                                         CommandType.CreateSecretKey,
                                                                                                                         CommandType.DeleteSecretKey,
                                                                                                                         CommandType.DisplaySecretKey,
                                                                                                                         CommandType.ExportSecretKey,
                                                                                                                         CommandType.ImportSecretKey,
                                                                                                                         CommandType.ListSecretKeys,
                                                                                                                         CommandType.RenameSecretKey), Version(
                                                                                                                                                               "-version", // $NON-NLS$
                                                                                                                                                               null,
                                                                                                                                                               CommandType.Version), Help(
                                                                                                                                                                                                          "-help", // $NON-NLS$
                                                                                                                                                                                                          null,
                                                                                                                                                                                                          CommandType.Help);

        /**
         * Filled only by the constructor and handed out as is by getActions. A caller that changes
         * the returned list therefore changes it for every later reader of this constant.
         */
        private final List<CommandType> actions = new ArrayList<CommandType>();
        /**
         * Flag text matched on the command line, for example -certreq for CertReq. Every
         * CommandObject constant supplies one, unlike CommandType, where several constants have
         * none.
         */
        private final String commandLineParameter;
        /**
         * Null means the object cannot be switched off; only SecKey sets it.
         */
        private final KeymanSettings.Setting enabledSetting;

        /**
         * Runs while CommandObject loads. The isEnabled call on each action forces CommandType to
         * load and reads that action's setting right then. An action whose setting is off is
         * dropped without notice, so a disabled Populate, ListSigners or RenameCert does not
         * appear under -cert, even if its setting is turned on afterwards while this class stays
         * loaded.
         */
        private CommandObject(String commandLineParam,
                              KeymanSettings.Setting enabledSetting,
                              CommandType... actions) {
            commandLineParameter = commandLineParam;
            this.enabledSetting = enabledSetting;

            for (CommandType action : actions) {
                if (action.isEnabled()) {
                    this.actions.add(action);
                }
            }
        }

        public String getCommandLineParameter() {
            return commandLineParameter;
        }

        /**
         * Holds only the actions enabled at class load, in constructor order. For Cert that is 16
         * entries with every setting on. It is 14 with NoDefaultCertsFunctionEnabled off, which
         * drops Populate and ListSigners together, 15 with only RenameCertFunctionEnabled off, and
         * 13 with both off.
         */
        public List<CommandType> getActions() {
            return actions;
        }

        /**
         * A null setting counts as enabled. Otherwise the setting is read on each call, so for
         * SecKey the answer follows the current value of SecretKeyFunctionEnabled rather than the
         * value seen at class load.
         */
        public boolean isEnabled() {
            return enabledSetting == null ? true : enabledSetting.getBoolean();
        }
    }

    /**
     * Action flags plus internal operations, all in one enum. Flag text is not unique: -create,
     * -delete and -list each name four constants, -details names three, and -extract, -export,
     * -import and -rename name two each, one per object. A flag is therefore meaningful only
     * together with a CommandObject. Constants built with the two-argument constructor carry
     * neither a flag nor a description key.
     */
    enum CommandType implements CommandLineParameterEnum {
        /**
         * Each constant gives its flag, an optional enabling setting and a message key that
         * getLongDescription resolves. Among these, only Populate and ListSigners have a setting,
         * and they share NoDefaultCertsFunctionEnabled, so one setting switches both. Version and
         * Help keep a description but have no flag, which matches the CommandObject constants of
         * the same name, whose object flag is the whole command. The action -expiry shares its
         * text with the Parameter flag Expiry.
         */
        CreateDB("-create", null, "Constants.Command.LongDescription.DB.Create"), DeleteDB(
                                                                                           "-delete", // $NON-NLS$
                                                                                           null,
                                                                                           "Constants.Command.LongDescription.DB.Delete"), ChangeDBPassword( // $NON-NLS-1$
                                                                                                                                                            "-changepw", // $NON-NLS$
                                                                                                                                                            null,
                                                                                                                                                            "Constants.Command.LongDescription.DB.ChangePw"), StashDBPassword( // $NON-NLS-1$
                                                                                                                                                                                                                               "-stashpw", // $NON-NLS$
                                                                                                                                                                                                                               null,
                                                                                                                                                                                                                               "Constants.Command.LongDescription.DB.StashPw"), ListSupportedDBTypes( // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                      "-list", // $NON-NLS$
                                                                                                                                                                                                                                                                                                      null,
                                                                                                                                                                                                                                                                                                      "Constants.Command.LongDescription.DB.List"), ConvertDB( // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                               "-convert", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                               null,
                                                                                                                                                                                                                                                                                                                                               "Constants.Command.LongDescription.DB.Convert"), DisplayDBPasswordExpiry( // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                         "-expiry", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                         null,
                                                                                                                                                                                                                                                                                                                                                                                                                         "Constants.Command.LongDescription.DB.Expiry"), CreateSSCert( // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                  "-create", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                  null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                  "Constants.Command.LongDescription.Cert.Create"), AddCert( // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             "-add", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             "Constants.Command.LongDescription.Cert.Add"), Populate(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "-populate", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    KeymanSettings.Setting.NoDefaultCertsFunctionEnabled,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    "Constants.Command.LongDescription.Cert.Populate"), ListSigners(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               "-listsigners", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               KeymanSettings.Setting.NoDefaultCertsFunctionEnabled,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                               "Constants.Command.LongDescription.Cert.ListSigner"), DeleteCert(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        "-delete", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        "Constants.Command.LongDescription.Cert.Delete"), DisplayCert(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                "-details", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                "Constants.Command.LongDescription.Cert.Display"), ExportCert(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              "-export", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              "Constants.Command.LongDescription.Cert.Export"), ReceiveCert(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              "-receive", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            "Constants.Command.LongDescription.Cert.Receive"), ImportCert(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     "-import", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     "Constants.Command.LongDescription.Cert.Import"), ExtractCert(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                   "-extract", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                   null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                   "Constants.Command.LongDescription.Cert.Extract"), DisplayDefaultCert(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                 "-getdefault", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                 null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                 "Constants.Command.LongDescription.Cert.GetDefault"), SetDefaultCert("-setdefault", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                         "Constants.Command.LongDescription.Cert.SetDefault"), ListCerts("-list", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             "Constants.Command.LongDescription.Cert.List"), ModifyCert("-modify", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          "Constants.Command.LongDescription.Cert.Modify"), SignCert("-sign", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          "Constants.Command.LongDescription.Cert.Sign"), CreateCertRequest("-create", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                null,
                                                                                          "Constants.Command.LongDescription.CertReq.Create"), DeleteCertRequest("-delete", // $NON-NLS$
                                                                                                                                                                 null,
                                                                                                                                                                 "Constants.Command.LongDescription.CertReq.Delete"), DisplayCertRequest("-details", // $NON-NLS-1$
                                                                                                                                                                                                                                         null,
                                                                                                                                                                                                                                         "Constants.Command.LongDescription.CertReq.Display"), ExtractCertRequest("-extract", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                  null,
                                                                                                                                                                                                                                                                                                                  "Constants.Command.LongDescription.CertReq.Extract"), ListCertRequests("-list", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                         null,
                                                                                                                                                                                                                                                                                                                                                                                         "Constants.Command.LongDescription.CertReq.List"), RecreateCertRequest("-recreate", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                "Constants.Command.LongDescription.CertReq.Recreate"), CreateSecretKey(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       "-create", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       "Constants.Command.LongDescription.SecretKey.Create"), DeleteSecretKey("-delete", // $NON-NLS-1$
                                                                                                                                                                                                                                                                null,
                                                                                                                                                                                                                                                                "Constants.Command.LongDescription.SecretKey.Delete"), DisplaySecretKey("-details", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                        null,
                                                                                                                                                                                                                                                                                                                                        "Constants.Command.LongDescription.SecretKey.Display"), ExportSecretKey(
                                                                                                                                                                                                                                                                                                                                                                                                                "-export", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                null,
                                                                                                                                                                                                                                                                                                                                                                                                                "Constants.Command.LongDescription.SecretKey.Export"), ImportSecretKey(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       "-import", // $NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       "Constants.Command.LongDescription.SecretKey.Import"), ListSecretKeys("-list", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                             null,
                                                                                                                                                                                                                                                                                                                                             "Constants.Command.LongDescription.SecretKey.List"), RenameSecretKey("-rename", // $NON-NLS-1$
                                                                                                                                                                                                                                                                                                                                                                                                                         null,
                                                                                                                                                                                                                                                                                                                                                                                                                         "Constants.Command.LongDescription.SecretKey.Rename"), Version(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        "Constants.Command.LongDescription.Version"), Help(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           "Constants.Command.LongDescription.Help"), LoadDB(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           null), CloseDb(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     null),

        /**
         * AddProvider, RefreshLists, ImportCertRename and AddCertRename, like LoadDB and CloseDb
         * above, use the two-argument constructor: no flag, no description key, no setting, and no
         * CommandObject lists them. RenameCert, declared last, uses the full form and has its own
         * RenameCertFunctionEnabled setting.
         */
        AddProvider(null,
                    null), RefreshLists(
                                        null,
                                        null), ImportCertRename(
                                                                null,
                                                                null), AddCertRename(
                                                                                     null,
                                                                                     null), RenameCert(
                                                                                                       "-rename", // $NON-NLS$
                                                                                                       KeymanSettings.Setting.RenameCertFunctionEnabled,
                                                                                                       "Constants.Command.LongDescription.Cert.Rename");

        /**
         * Shared by all constants and used by toString. Replacing it through setDisplayer changes
         * how every CommandType prints from then on. Being a static field declared after the
         * constants, it is assigned only after every constant is built, so toString must not be
         * called from the enum constructor.
         */
        private static TypeDisplayerFactory.TypeDisplayer<? super CommandType> displayer = TypeDisplayerFactory.newEnumDisplayer();

        /**
         * Null for constants with no command-line form, such as Version, Help and LoadDB.
         */
        private final String commandLineParameter;
        /**
         * Message bundle key, not display text. It is resolved lazily by getLongDescription and is
         * null for the internal-only constants.
         */
        private final String longDescriptionKey;
        /**
         * Null means always enabled, as in CommandObject.
         */
        private final KeymanSettings.Setting enabledSetting;

        /**
         * Three-argument form for every constant that has a description. The key is stored
         * unresolved, so the message lookup happens only when getLongDescription is called, not
         * during class loading.
         */
        private CommandType(String commandLineParam,
                            KeymanSettings.Setting enabledSetting,
                            String longDescriptionKey) {
            this.commandLineParameter = commandLineParam;
            this.longDescriptionKey = longDescriptionKey;
            this.enabledSetting = enabledSetting;
        }

        /**
         * Two-argument form used by LoadDB, CloseDb, AddProvider, RefreshLists, ImportCertRename
         * and AddCertRename. All six pass null for both flag and setting, which leaves them
         * permanently enabled and without a description.
         */
        private CommandType(String commandLineParam,
                            KeymanSettings.Setting enabledSetting) {
            this.commandLineParameter = commandLineParam;
            this.enabledSetting = enabledSetting;
            this.longDescriptionKey = null;
        }

        @Override
        public String getCommandLineParameter() {
            return commandLineParameter;
        }

        /**
         * Resolves the key through Messages on each call, so the text follows the message bundle
         * in use at call time. When the constant has no key, for example LoadDB, it returns null
         * without any lookup, so callers that print the result must allow for null.
         */
        public String getLongDescription() {
            return longDescriptionKey == null ? null : Messages.getString(longDescriptionKey);
        }

        /**
         * Replaces the shared displayer for all CommandType constants at once. There is no
         * per-constant override, and the previous displayer is not kept anywhere here.
         */
        public static void setDisplayer(TypeDisplayerFactory.TypeDisplayer<? super CommandType> newDisplayer) {
            displayer = newDisplayer;
        }

        /**
         * Delegates to the shared displayer instead of returning the constant name. The printed
         * form is whatever the current displayer produces and can differ from name(); code that
         * needs the identifier should use name().
         */
        @Override
        public String toString() {
            return displayer.toString(this);
        }

        /**
         * CommandObject's constructor calls this once per action to filter its lists. Direct
         * callers get the live setting value, so for Populate, ListSigners and RenameCert the
         * answer can differ from what the CommandObject lists reflect.
         */
        public boolean isEnabled() {
            return enabledSetting == null ? true : enabledSetting.getBoolean();
        }
    }

    /**
     * Option flags, with how each is read from the token stream and checked. getExtractor decides
     * the extractor form for a flag. validate converts the extracted value to its typed form
     * through the static parsers table filled in the static block further down. The Size entry of
     * that table is rewritten by validate, so the outcome of a -size check depends on which
     * algorithm option was validated before it.
     */
    enum Parameter implements ValidatorFactory.Validatable, CommandLineParameterEnum {
        /**
         * The string given to each constant is the flag text returned by getCommandLineParameter.
         * Encryption here is the Parameter constant. The nested Encryption enum is a separate type
         * of the same simple name, and the static block below has to tell the two apart.
         */
        CA("-ca"), DatabaseName("-db"), DefaultCert("-default_cert"), DN("-dn"), Encryption( // $NON-NLS$
                                                                                            "-encryption"), Expire("-expire"), //$NON-NLS$
        /**
         * -expiry is also the action flag of DisplayDBPasswordExpiry in CommandType. The two are
         * separate enums, so the same text is an action or an option depending on which enum is
         * consulted.
         */
        Expiry("-expiry"), // $NON-NLS$
        File("-file"), // $NON-NLS$
        Format("-format"), // $NON-NLS$
        KeyAlgorithm("-keyalg"), // $NON-NLS$
        /**
         * ListFilter's text is an angle-bracket placeholder rather than a dash flag. Its value is
         * picked up by the tagless extractor built in getExtractor, which matches the filter words
         * themselves, such as personal or ca.
         */
        KeyAlias("-keyalias"), KeySize("-keysize"), Label("-label"), LabelRange("-labelrange"), ListFilter( //$NON-NLS$
                                                                                                            "<list filter>"), // $NON-NLS$
        /**
         * Password and SecondPassword share the text -pw. SecondPassword's getExtractor returns
         * null, so its value has to come through the multi extractor built for Password.
         */
        NewLabel("-new_label"), NewPassword("-new_pw"), Password("-pw"), SecondPassword("-pw"), SanDnsName("-san_dnsname"), // $NON-NLS$ ///$NON-NLS$
        SanEmailAddress("-san_emailaddr"), SanIpAddress("-san_ipaddr"), SerNum("-sernum"), // $NON-NLS$
        ShowOID("-showOID"), SigAlg("-sig_alg"), // $NON-NLS$
        /**
         * StashPassword is in isUnary's list, so -stash gets the unary extractor and, through
         * getUnaryValue, the value true.
         */
        Size("-size"), StashPassword("-stash"), //$NON-NLS$
        /**
         * TargetType uses the same word table as Type (cms, kdb, jks, jceks, pkcs12, p12), while
         * Trust takes enable or disable.
         */
        Target("-target"), TargetPassword("-target_pw"), TargetType("-target_type"), Trust("-trust"), Type("-type"), //$NON-NLS$
        X509Version("-x509version"), //$NON-NLS$
        LabelMap("-label_map"), Crypto("-crypto"), TokenLabel("-tokenlabel"), //$NON-NLS$
        RelativeSlotNumber("-relativeSlotNumber"), //$NON-NLS$
        SecondaryDb("-secondaryDB"), //$NON-NLS$
        /**
         * OldFormat and NewFormat use the database type word table, like Type; Pfx is unary.
         */
        SecondaryDbPassword("-secondaryDBpw"), OldFormat("-old_format"), NewFormat("-new_format"), Pfx("-pfx"), //$NON-NLS$ //$NON-NLS$ //$NON-NLS$ //$NON-NLS$
        /**
         * SecondaryDbType reuses the database type words accepted for -type; ProviderClass and EKU
         * are plain text options registered with String cast parsers; UseReasonCode is unary.
         */
        SecondaryDbType("-secondaryDbType"), ProviderClass("-provider_class"), UseReasonCode("-usereasoncode"), EKU("-eku"); //$NON-NLS$ //$NON-NLS$ //$NON-NLS$ //$NON-NLS$

        /**
         * Flag text; validate compares it with -keyalg and -sig_alg to decide whether the Size
         * parser has to be swapped.
         */
        private final String commandLineParameter;

        private Parameter(String commandLineParameter) {
            this.commandLineParameter = commandLineParameter;
        }

        /**
         * Lists the five flags that take no separate value: ListFilter, ShowOID, StashPassword,
         * Pfx and UseReasonCode. A constant not named in the switch falls through to false, so a
         * new flag is binary by default and gets a binary extractor unless it is added here.
         */
        public boolean isUnary() {
            // The switch has no default branch; any unlisted constant skips it and reaches the
            // false return.
            switch (this) {
                case ListFilter:
                case ShowOID:
                case StashPassword:
                case Pfx:
                case UseReasonCode:
                    return true;
            }

            return false;
        }

        /**
         * Exact complement of isUnary, with no third kind. Crypto and Expiry count as binary here
         * even though getExtractor gives them optional binary extractors.
         */
        public boolean isBinary() {
            return !isUnary();
        }

        /**
         * Parses one extracted value through this constant's entry in the parsers table and
         * returns the typed result; for example, under the default table the text "2048" for Size
         * becomes the Integer 2048. When the parser throws KeyManagerException, this constant's
         * display text is added to it as a detail before it is rethrown, so the error names the
         * option that failed.
         */
        @Override
        public Object validate(Object value) throws KeyManagerException {
            // Stays null for every constant other than KeyAlgorithm and SigAlg. In that case the
            // Size entry is left alone, unless this constant is Size itself, which is handled in
            // the finally block.
            ParserFactory.Parser<?> sizeParser = null;
            //Special case validation for the size parameter if the key or signature algorithm is ECDSA
            if (commandLineParameter.equals("-keyalg") || commandLineParameter.equals("-sig_alg")) { //$NON-NLS$
                // The match ignores case and searches anywhere in the text, so a -keyalg of
                // "ecdsa" or of "SHA256withECDSA" both select the elliptic-curve sizes. value must
                // not be null on this path because toString is called on it.
                if (value.toString().toUpperCase().contains("ECDSA")) { //$NON-NLS$
                    // Once the algorithm is accepted, this replaces the Size parser in the static
                    // table until Size is validated or a non-ECDSA algorithm is validated. Until
                    // then a check of Size accepts only the elliptic-curve sizes 192, 224, 256,
                    // 384 and 521, and no longer accepts 512 to 4096. The result therefore depends
                    // on whether -keyalg or -sig_alg was validated before -size.
                    Map<String, Integer> sizeMap = new TreeMap<String, Integer>(new IntComparator());
                    // A new map and parser are built on every matching call. The map uses
                    // IntComparator, so keys compare as numbers. 521 is the well-known curve size
                    // and is distinct from 512, which only the default table accepts.
                    sizeMap.put("192", 192); //$NON-NLS$
                    sizeMap.put("224", 224); //$NON-NLS$
                    sizeMap.put("256", 256); //$NON-NLS$
                    sizeMap.put("384", 384); //$NON-NLS$
                    sizeMap.put("521", 521); //$NON-NLS$
                    sizeParser = ParserFactory.getMapParser(Integer.class, String.class, sizeMap);
                } else {
                    // A non-ECDSA algorithm puts the 512 to 4096 table back into the Size entry,
                    // undoing an earlier ECDSA swap. Example: -keyalg ECDSA followed by -keyalg
                    // RSA leaves -size 2048 valid again.
                    sizeParser = defaultSizeParser;
                }
            }

            try {
                // Every constant has an entry registered in the static block, and that block runs
                // during class initialization, so this lookup finds a parser for any constant.
                Object parsed = parsers.get(this).parse(value);
                // The swap happens only after the algorithm value parses successfully. If the
                // algorithm's parser throws, the Size entry keeps whatever parser it had before.
                if (sizeParser != null) {
                    // When Size itself is being validated, sizeParser is null and this put is
                    // skipped; the reset in the finally block covers Size instead.
                    parsers.put(Size, sizeParser);
                }
                return parsed;
            } catch (KeyManagerException e) {
                // The detail is attached to the caught exception object, which is then rethrown
                // unchanged otherwise. The text comes from toString, so it follows the current
                // Parameter displayer.
                e.addDetail(toString());
                throw e;
            } finally {
                // Runs whether the Size parse succeeds or throws, and restores the 512 to 4096
                // table, so an ECDSA swap covers exactly one Size check. Example: validate
                // KeyAlgorithm "ECDSA", then Size "256" returns 256 and restores the default; a
                // second Size "256" then throws, because 256 is not in the default table.
                if (this == Size) {
                    parsers.put(Size, defaultSizeParser);
                }
            }

        }

        /**
         * Value recorded for a unary flag: the word itself for ListFilter, true for ShowOID,
         * StashPassword and Pfx, and null for any other constant, binary ones included.
         */
        public Object getUnaryValue(String string) {
            switch (this) {
                case ListFilter:
                    // The word is returned as raw text. The ListFilter entry in the parsers table
                    // is what turns it into a constant; for example "Personal" becomes
                    // ListFilter.Personal through the case-insensitive map.
                    return string;
                case ShowOID:
                case StashPassword:
                case Pfx:
                    return true;
            }

            return null;
        }

        /**
         * Implements CommandLineParameterEnum. For ListFilter this returns the angle-bracket
         * placeholder, which is not a flag a user types.
         */
        public String getCommandLineParameter() {
            return commandLineParameter;
        }

        /**
         * Chooses the extractor form for this flag. ListFilter gets a tagless extractor over the
         * filter words, and the other unary flags get a unary extractor. Password gets a multi
         * extractor that also names SecondPassword, and SecondPassword gets null. Crypto and
         * Expiry get optional binary extractors built with a fallback value, and every remaining
         * flag gets a plain binary extractor.
         */
        public ExtractorFactory.Extractor<Parameter, TokeniserFactory.Token<String>> getExtractor() {
            if (isUnary()) {
                if (this == Parameter.ListFilter) {
                    // The map passed here is the live ListFilter map, so the extractor recognises
                    // the same words the ListFilter parser accepts. The full package path is
                    // needed because, inside Parameter, the simple name ListFilter in an
                    // expression denotes this constant, not the nested enum.
                    return ExtractorFactory.newTaglessExtractor(this,
                                                                com.ibm.gsk.ikeyman.command.Constants.ListFilter.getListMap());
                }

                // Reached by the unary flags other than ListFilter, namely ShowOID, StashPassword,
                // Pfx and UseReasonCode, all with the constant true passed.
                return ExtractorFactory.newUnaryExtractor(this, true);
            }

            if (this == Password) {
                // Password is first and SecondPassword second, so one extractor serves both -pw
                // values.
                return ExtractorFactory.newMultiExtractor(this, SecondPassword);
            }
            if (this == SecondPassword) {
                // SecondPassword alone returns null here. Any caller that collects extractors for
                // all constants has to skip a null result.
                return null;
            }

            if (this == Crypto) {
                // The empty string is the fallback value handed to Crypto's optional binary
                // extractor. It is a String, the same type Crypto's cast parser expects.
                return ExtractorFactory.newOptionalBinaryExtractor(this, ""); //$NON-NLS$
            }

            if (this == Expiry) {
                // Integer.MAX_VALUE is the fallback value handed to Expiry's optional binary
                // extractor. It is an Integer, the type of the string-or-Integer parser registered
                // for Expiry.
                return ExtractorFactory.newOptionalBinaryExtractor(this, Integer.MAX_VALUE);
            }

            return ExtractorFactory.newBinaryExtractor(this);
        }

        /**
         * Swaps the shared displayer for every Parameter constant. Because validate attaches
         * toString() to exceptions, the displayer also shapes error details.
         */
        public static void setDisplayer(TypeDisplayerFactory.TypeDisplayer<? super Parameter> newDisplayer) {
            displayer = newDisplayer;
        }

        @Override
        public String toString() {
            return displayer.toString(this);
        }

        /**
         * Asks this constant's current parser for its accepted values. For Size the answer depends
         * on timing: between an ECDSA algorithm check and the next Size check it reports the curve
         * sizes, and otherwise 512 to 4096.
         */
        public String getValidValues() {
            return parsers.get(this).getValidValues();
        }

        /**
         * Declared after the constants and methods, it is still assigned during class
         * initialization, before code outside the enum can call toString.
         */
        private static TypeDisplayerFactory.TypeDisplayer<? super Parameter> displayer = TypeDisplayerFactory.newEnumDisplayer();
        /**
         * EnumMap keyed by constant, filled once by the static block. Afterwards only validate
         * writes to it, and only to the Size entry.
         */
        private static final Map<Parameter, ParserFactory.Parser<?>> parsers = new EnumMap<Parameter, ParserFactory.Parser<?>>(Parameter.class);
        /**
         * Kept separately so validate can put the 512 to 4096 table back after any Size check or
         * any non-ECDSA algorithm check.
         */
        private static ParserFactory.Parser<?> defaultSizeParser;

        static {
            // Inside Parameter, a simple name such as Format, Type or Encryption in an expression
            // resolves to the Parameter constant. The same name before .class or as a type
            // argument resolves to a nested type. The whole static block relies on this split, and
            // where a type's static member is needed it writes the full path.
            parsers.put(Format,
                        ParserFactory.getDelegateParser(CertificateWriter.OutputMode.class,
                                                        new CertificateWriter.OutputMode.OutputModeParser()));
            // Type, TargetType, NewFormat, OldFormat and SecondaryDbType each get their own
            // delegate parser instance. The word table is a static map inside DatabaseTypeParser,
            // so all five accept the same six words.
            parsers.put(Type, ParserFactory.getDelegateParser(DatabaseType.class, new DatabaseType.DatabaseTypeParser()));
            parsers.put(TargetType, ParserFactory.getDelegateParser(DatabaseType.class, new DatabaseType.DatabaseTypeParser()));
            parsers.put(NewFormat, ParserFactory.getDelegateParser(DatabaseType.class, new DatabaseType.DatabaseTypeParser()));
            parsers.put(OldFormat, ParserFactory.getDelegateParser(DatabaseType.class, new DatabaseType.DatabaseTypeParser()));
            parsers.put(SecondaryDbType, ParserFactory.getDelegateParser(DatabaseType.class, new DatabaseType.DatabaseTypeParser()));
            // The first ListFilter is the Parameter constant; ListFilter.class and
            // ListFilter.ListFilterParser name the nested enum. The parser accepts only the words
            // in that enum's map; for example "ca" gives ListFilter.CA.
            parsers.put(ListFilter, ParserFactory.getDelegateParser(ListFilter.class, new ListFilter.ListFilterParser()));
            // SigAlg accepts every name and alias in SignatureAlgorithmParser's map, whether or
            // not the JCE provider supports that algorithm; availability is a separate check in
            // getSupportedValues.
            parsers.put(SigAlg,
                        ParserFactory.getDelegateParser(SignatureAlgorithms.class,
                                                        new SignatureAlgorithms.SignatureAlgorithmParser()));
            // X509Version.class here is the imported type. getParseMap needs the full path because
            // the simple name X509Version in an expression is this enum's constant.
            parsers.put(X509Version,
                        ParserFactory.getMapParser(X509Version.class,
                                                   String.class,
                                                   com.ibm.gsk.ikeyman.keystore.entry.X509Version.getParseMap()));

            // Keys ignore case, so "Strong", "STRONG" and "strong" all give Encryption.Strong. The
            // value side needs the full path because Encryption alone in an expression would be
            // the Parameter constant.
            TreeMap<String, Encryption> encryptionMap = new TreeMap<String, Encryption>(ComparatorFactory.newIgnoreCaseStringComparator());
            encryptionMap.put("strong", com.ibm.gsk.ikeyman.command.Constants.Encryption.Strong); //$NON-NLS$
            encryptionMap.put("weak", com.ibm.gsk.ikeyman.command.Constants.Encryption.Weak); //$NON-NLS$
            parsers.put(Encryption, ParserFactory.getMapParser(Encryption.class, String.class, encryptionMap));

            // DefaultCert has only two keys, yes and no, in any letter case, and yields a Boolean.
            TreeMap<String, Boolean> defaultMap = new TreeMap<String, Boolean>(ComparatorFactory.newIgnoreCaseStringComparator());
            defaultMap.put("yes", true); //$NON-NLS$
            defaultMap.put("no", false); //$NON-NLS$
            parsers.put(DefaultCert, ParserFactory.getMapParser(Boolean.class, String.class, defaultMap));

            // Trust maps enable to true and disable to false, ignoring case.
            TreeMap<String, Boolean> trustMap = new TreeMap<String, Boolean>(ComparatorFactory.newIgnoreCaseStringComparator());
            trustMap.put("enable", true); //$NON-NLS$
            trustMap.put("disable", false); //$NON-NLS$
            parsers.put(Trust, ParserFactory.getMapParser(Boolean.class, String.class, trustMap));

            // CA takes the words true and false, not the yes and no that DefaultCert uses.
            TreeMap<String, Boolean> caMap = new TreeMap<String, Boolean>(ComparatorFactory.newIgnoreCaseStringComparator());
            caMap.put("true", true); //$NON-NLS$
            caMap.put("false", false); //$NON-NLS$
            parsers.put(CA, ParserFactory.getMapParser(Boolean.class, String.class, caMap));

            // Keys are decimal text ordered numerically by IntComparator, so they sort as 512,
            // 1024, 2048, 4096 instead of the string order 1024, 2048, 4096, 512.
            TreeMap<String, Integer> sizeMap = new TreeMap<String, Integer>(new IntComparator());
            sizeMap.put("512", 512); //$NON-NLS$
            sizeMap.put("1024", 1024); //$NON-NLS$
            sizeMap.put("2048", 2048); //$NON-NLS$
            sizeMap.put("4096", 4096); //$NON-NLS$
            // The same parser object is stored in the table and kept in defaultSizeParser, so
            // validate puts back this exact instance when it resets Size.
            defaultSizeParser = ParserFactory.getMapParser(Integer.class, String.class, sizeMap);
            parsers.put(Size, defaultSizeParser);

            // Cast parsers serve the free-text options such as labels, file names, passwords,
            // token labels and addresses, which are checked against no word list here.
            parsers.put(Crypto, ParserFactory.getCastParser(String.class));
            parsers.put(DatabaseName, ParserFactory.getCastParser(String.class));
            parsers.put(File, ParserFactory.getCastParser(String.class));
            parsers.put(Label, ParserFactory.getCastParser(String.class));
            parsers.put(LabelRange, ParserFactory.getCastParser(String.class));
            parsers.put(NewLabel, ParserFactory.getCastParser(String.class));
            parsers.put(NewPassword, ParserFactory.getCastParser(String.class));
            parsers.put(Password, ParserFactory.getCastParser(String.class));
            parsers.put(SecondPassword, ParserFactory.getCastParser(String.class));
            parsers.put(Target, ParserFactory.getCastParser(String.class));
            parsers.put(TargetPassword, ParserFactory.getCastParser(String.class));
            parsers.put(TokenLabel, ParserFactory.getCastParser(String.class));

            parsers.put(SanDnsName, ParserFactory.getCastParser(String.class));
            parsers.put(SanEmailAddress, ParserFactory.getCastParser(String.class));
            parsers.put(SanIpAddress, ParserFactory.getCastParser(String.class));

            parsers.put(SecondaryDb, ParserFactory.getCastParser(String.class));
            parsers.put(SecondaryDbPassword, ParserFactory.getCastParser(String.class));

            parsers.put(ProviderClass, ParserFactory.getCastParser(String.class));
            parsers.put(KeyAlgorithm, ParserFactory.getCastParser(String.class));
            parsers.put(KeyAlias, ParserFactory.getCastParser(String.class));

            // The four flag-only booleans use Boolean cast parsers. For ShowOID, StashPassword and
            // Pfx, the Boolean true from getUnaryValue fits these parsers.
            parsers.put(ShowOID, ParserFactory.getCastParser(Boolean.class));
            parsers.put(StashPassword, ParserFactory.getCastParser(Boolean.class));
            parsers.put(Pfx, ParserFactory.getCastParser(Boolean.class));
            parsers.put(UseReasonCode, ParserFactory.getCastParser(Boolean.class));

            // Fully qualified, so the key is clearly the Parameter constant LabelMap, while
            // LabelMap.class names the separate LabelMap type.
            parsers.put(com.ibm.gsk.ikeyman.command.Constants.Parameter.LabelMap,
                        ParserFactory.getCastParser(LabelMap.class));

            // DN's parser is created for either text or a DisplayItemFactory.DNItemImpl value, so
            // it is not a plain String cast like the label options.
            parsers.put(DN, ParserFactory.getStringOrTypeParser(DisplayItemFactory.DNItemImpl.class));
            // Expire is bounded by the first and second values of the password expiry range in
            // KeymanSettings, taken when this block runs. Expiry, the optional -expiry flag, has
            // no such range and uses the string-or-Integer parser below.
            parsers.put(Expire,
                        ParserFactory.getIntegerRangeParser(KeymanSettings.VALID_PASSWORD_EXPIRY_RANGE.getFirst(),
                                                            KeymanSettings.VALID_PASSWORD_EXPIRY_RANGE.getSecond()));
            // Expiry, RelativeSlotNumber, SerNum and KeySize are Integer-valued. KeySize is
            // separate from Size and is never touched by the ECDSA swap in validate.
            parsers.put(Expiry, ParserFactory.getStringOrTypeParser(Integer.class));
            parsers.put(RelativeSlotNumber, ParserFactory.getStringOrTypeParser(Integer.class));
            parsers.put(SerNum, ParserFactory.getStringOrTypeParser(Integer.class));
            parsers.put(KeySize, ParserFactory.getStringOrTypeParser(Integer.class));

            // EKU is kept as raw text through a String cast parser.
            parsers.put(EKU, ParserFactory.getCastParser(String.class));
        }

        /**
         * Orders numeric strings by value. Both arguments must be decimal integer text, since new
         * Integer(String) throws NumberFormatException otherwise. Leading zeros do not matter:
         * "0256" and "256" compare equal, so a TreeMap using this comparator treats them as one
         * key.
         */
        static class IntComparator implements Comparator<String> {

            @Override
            public int compare(String o1, String o2) {
                return new Integer(o1).compareTo(new Integer(o2));

            }

        }
    }

    /**
     * Two choices for a secondary database: use an existing one or create a new one.
     */
    enum Option {
        ExistingSecondaryDb, NewSecondaryDb
    }

    /**
     * Value type that the Encryption parameter's parser produces from the words strong and weak.
     */
    enum Encryption {
        Strong, Weak
    }

    /**
     * Signature algorithms offered for -sig_alg. Each constant's name is the algorithm name asked
     * of the JCE provider when availability is tested. The strings passed to the constructor are
     * extra spellings the parser also accepts; for example SHA3WithRSA is reached by
     * SHA384_WITH_RSA or SHA384WithRSA as well as by its own name.
     */
    enum SignatureAlgorithms {
        SHA1WithRSA("SHA_WITH_RSA", "SHAWithRSA"), //$NON-NLS$
        SHA2WithRSA("SHA256_WITH_RSA", "SHA256WithRSA"), //$NON-NLS$
        SHA3WithRSA("SHA384_WITH_RSA", "SHA384WithRSA"), //$NON-NLS$
        SHA5WithRSA("SHA512_WITH_RSA", "SHA512WithRSA"), //$NON-NLS$
        /**
         * MD2WithRSA and MD5WithRSA carry a single alias. Since every constant's own name is also
         * a parser key, each constant can be reached by at least two spellings.
         */
        MD2WithRSA("MD2_WITH_RSA"), //$NON-NLS$
        MD5WithRSA("MD5_WITH_RSA"), //$NON-NLS$
        SHA1WithDSA("SHA_WITH_DSA", "SHAWithDSA"); //$NON-NLS$

        /**
         * Extra parser keys for this constant, read by SignatureAlgorithmParser's static block.
         */
        private final String[] aliases;
        /**
         * Set once in the constructor from the provider probe and never changed afterwards.
         */
        private boolean isSupported;

        /**
         * Runs while the enum loads, so the provider is probed once per constant. A provider
         * registered later is not seen by isSupported or by getSupportedValues.
         */
        private SignatureAlgorithms(String... aliases) {
            this.aliases = aliases;
            try {
                // toString() here is the default enum form, the constant name, for example
                // "SHA1WithRSA". That name is requested from the provider named by
                // KeymanUtil.getJCEProviderName, and the returned Signature object is discarded.
                Signature.getInstance(toString(), KeymanUtil.getJCEProviderName());
                isSupported = true;
            } catch (Exception e) {
                // Any exception counts as unsupported, including a provider that lacks the
                // algorithm, so a failed probe does not stop the enum from loading.
                isSupported = false;
            }
        }

        /**
         * Lenient lookup: it returns the parsed constant, or SHA1WithDSA for any text the parser
         * rejects, so unknown text produces no exception. Example: "sha256withrsa" gives
         * SHA2WithRSA, while "unknown" gives SHA1WithDSA.
         */
        public static SignatureAlgorithms get(String value) {
            try {
                return parser.parse(value);
            } catch (KeyManagerException e) {
                return SHA1WithDSA;
            }
        }

        /**
         * One shared parser instance. Creating it loads SignatureAlgorithmParser, whose static
         * block reads values(); that works here because all constants are built before this field
         * is initialized.
         */
        private static SignatureAlgorithmParser parser = new SignatureAlgorithmParser();

        /**
         * Filters values() by the isSupported flags set at load time and caches the resulting
         * array on the first call. Later calls return the same array object, in declaration order,
         * so a caller that writes into it changes what every later caller sees.
         */
        public static SignatureAlgorithms[] getSupportedValues() {
            // Null means not yet computed. An empty result is cached as an empty array and is not
            // recomputed.
            if (supportedValues == null) {
                Collection<SignatureAlgorithms> supportedVals = new ArrayList<SignatureAlgorithms>();

                for (SignatureAlgorithms algorithm : values()) {
                    if (algorithm.isSupported) {
                        supportedVals.add(algorithm);
                    }
                }

                supportedValues = supportedVals.toArray(new SignatureAlgorithms[0]);
            }

            return supportedValues;
        }

        /**
         * Declared after the methods but set to null during class loading, before any outside call
         * to getSupportedValues can happen.
         */
        private static SignatureAlgorithms[] supportedValues = null;

        /**
         * Maps text to a constant by case-insensitive match against constant names and aliases.
         */
        public static class SignatureAlgorithmParser implements ParserFactory.ParserDelegate<SignatureAlgorithms> {
            /**
             * Case-insensitive sorted map. Its key set is returned directly as the valid values
             * and is also printed into error messages.
             */
            private static final Map<String, SignatureAlgorithms> parseMap = new TreeMap<String, SignatureAlgorithms>(ComparatorFactory.newIgnoreCaseStringComparator());

            static {
                // Each constant adds its name and then its aliases. A key shared by two constants
                // would keep the later one, but the current names and aliases are all distinct, so
                // the map ends with 19 keys: 7 names and 12 aliases.
                for (SignatureAlgorithms alg : SignatureAlgorithms.values()) {
                    parseMap.put(alg.toString(), alg);

                    for (String alias : alg.aliases) {
                        parseMap.put(alias, alg);
                    }
                }
            }

            @Override
            public SignatureAlgorithms parse(String value) throws KeyManagerException {
                // Checking containsKey first keeps a null from ever being returned. The comparator
                // makes "shawithdsa" match the alias SHAWithDSA.
                if (parseMap.containsKey(value)) {
                    return parseMap.get(value);
                }

                // The exception carries the rejected text and the current key list rendered with
                // toString.
                throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_SIGNATURE_ALGORITHM,
                                              value,
                                              getValidValues().toString());
            }

            @Override
            public Collection<? extends String> getValidValues() {
                // Returns the live key set, not a copy: all 19 keys in case-insensitive order,
                // including algorithms the provider does not support.
                return parseMap.keySet();
            }

        }
    }

    /**
     * Categories a list command can be narrowed to. The word map covers five of the six constants;
     * CertRequest has no word, so the parser and the tagless extractor do not produce it from
     * text.
     */
    enum ListFilter {
        All, Personal, Site, CA, Secret, CertRequest;

        /**
         * Case-insensitive, so "PERSONAL" and "personal" both select Personal. The same map is
         * used by the parser and, through getListMap, by Parameter.getExtractor.
         */
        private static final Map<String, ListFilter> map = new TreeMap<String, ListFilter>(ComparatorFactory.newIgnoreCaseStringComparator());
        static {
            // Insertion order has no effect; the TreeMap keeps the keys sorted as all, ca,
            // personal, secret, site.
            map.put("all", All); //$NON-NLS$
            map.put("personal", Personal); //$NON-NLS$
            map.put("secret", Secret); //$NON-NLS$
            map.put("site", Site); //$NON-NLS$
            map.put("ca", CA); //$NON-NLS$
        }

        /**
         * Delegate registered for the Parameter.ListFilter entry of the parsers table.
         */
        public static class ListFilterParser implements ParserFactory.ParserDelegate<ListFilter> {
            @Override
            public ListFilter parse(String value) throws KeyManagerException {
                // Lookup ignores case; any word outside the five keys falls through to the
                // exception.
                if (map.containsKey(value)) {
                    return map.get(value);
                }

                // The error detail lists the keys in sorted order, rendered as [all, ca, personal,
                // secret, site].
                throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_LIST_FILTER, value, getValues());
            }

            private String getValues() {
                return map.keySet().toString();
            }

            @Override
            public Collection<? extends String> getValidValues() {
                return map.keySet();
            }
        }

        /**
         * Returns the map itself, not a copy, so a change made through it would change both
         * parsing and extraction of list filters.
         */
        public static Map<String, ListFilter> getListMap() {
            return map;
        }
    }

    /**
     * Keystore database kinds, each recording what it allows (open, create, import), how to build
     * its keystore proxy, how to check availability, and its default file name and extension.
     * Creator and checker can be replaced on the shared constants, and availability is recomputed
     * from the checkers every time values(SupportType) is called.
     */
    enum DatabaseType implements FileNameEnum {
        /**
         * UNKNOWN is the fallback of getTypeForExtension: no creator, all three capability flags
         * off, and an empty name and extension. PFX likewise has no creator and no capability, but
         * its name "key" and extension ".pfx" let getTypeForExtension(".pfx") find it.
         * PKCS11Direct, MSCapi and PKCS11Config can only be opened; PKCS11Direct's extension is
         * chosen when the enum loads, .dll on Windows and .so elsewhere.
         */
        UNKNOWN(false,
                false,
                false,
                null,
                SupportCheckerFactory.newConstantChecker(false),
                "", //$NON-NLS$
                "", false), //$NON-NLS$
        /**
         * CMS, JKS, JCEKS and PKCS12 are the only types that are openable, creatable and
         * importable. Each passes the same keystore type string to both its creator and its
         * checker. Their file defaults and last-location flags are read from KeymanSettings when
         * the enum loads, so later changes to those settings do not reach these constants.
         */
        CMS(true,
            true,
            true,
            KeyStoreProxyCreatorFactory.newFileKeyStoreCreater("IBMCMSKS"), SupportCheckerFactory.newKeyStoreSupportChecker("IBMCMSKS"), //$NON-NLS-1$ //$NON-NLS$
            KeymanSettings.Setting.DefaultCMSFileName.getString(), KeymanSettings.Setting.DefaultCMSFileNameExt.getString(), KeymanSettings.Setting.UseLastOpenedLocationCMS.getBoolean()), JKS(true,
                                                                                                                                                                                                  true,
                                                                                                                                                                                                  true,
                                                                                                                                                                                                  KeyStoreProxyCreatorFactory.newFileKeyStoreCreater("JKS"), SupportCheckerFactory.newKeyStoreSupportChecker("JKS"), //$NON-NLS-1$ //$NON-NLS$
                                                                                                                                                                                                  KeymanSettings.Setting.DefaultJKSFileName.getString(), KeymanSettings.Setting.DefaultJKSFileNameExt.getString(), KeymanSettings.Setting.UseLastOpenedLocationJKS.getBoolean()), JCEKS(
                                                                                                                                                                                                                                                                                                                                                                                    true,
                                                                                                                                                                                                                                                                                                                                                                                    true,
                                                                                                                                                                                                                                                                                                                                                                                    true,
                                                                                                                                                                                                                                                                                                                                                                                    KeyStoreProxyCreatorFactory.newFileKeyStoreCreater("JCEKS"), SupportCheckerFactory.newKeyStoreSupportChecker("JCEKS"), //$NON-NLS-1$ //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                    KeymanSettings.Setting.DefaultJCEKSFileName.getString(), KeymanSettings.Setting.DefaultJCEKSFileNameExt.getString(), KeymanSettings.Setting.UseLastOpenedLocationJCEKS.getBoolean()), PKCS12(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       true,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       true,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       true,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       KeyStoreProxyCreatorFactory.newFileKeyStoreCreater("PKCS12"), SupportCheckerFactory.newKeyStoreSupportChecker("PKCS12"), //$NON-NLS-1$ //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                       KeymanSettings.Setting.DefaultPKCS12FileName.getString(), KeymanSettings.Setting.DefaultPKCS12FileNameExt.getString(), KeymanSettings.Setting.UseLastOpenedLocationPKCS12.getBoolean()), PFX(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           null,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           SupportCheckerFactory.newConstantChecker(false),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           "key", //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           ".pfx", //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                           true), PKCS11Direct(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            true,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            KeyStoreProxyCreatorFactory.newPKCS11ImplDirectKeyStoreCreater(),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            SupportCheckerFactory.newProviderChecker("IBMPKCS11Impl"), //$NON-NLS-1$ //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            new FileName(KeymanSettings.Setting.DefaultCryptoModule.getString()).getName(), KeymanUtil.isWindowsSystem() ? ".dll" : ".so", //$NON-NLS-1$ //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            true), MSCapi(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          true,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          KeyStoreProxyCreatorFactory.newMSCapiKeyStoreCreater(KeyStoreProxyCreatorFactory.MSCapiType.ROOT),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          SupportCheckerFactory.newKeyStoreSupportChecker("Windows-ROOT"), //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          "", //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          "", //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                          false), PKCS11Config(
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              true,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              false,
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              KeyStoreProxyCreatorFactory.newPKCS11ImplKeyStoreCreater(),
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              SupportCheckerFactory.newKeyStoreSupportChecker("PKCS11IMPLKS"), //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              "", //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              "", //$NON-NLS$
                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              false);

        /**
         * Named filters over the supported types. All passes every supported type, Opening needs
         * openable, Creation and Secondary both need creatable, Import needs importable, and
         * KeyImport is built from both the creatable and importable tests. Example: if only CMS,
         * JKS and PKCS11Config are supported, Opening returns all three while Creation returns CMS
         * and JKS.
         */
        public enum SupportType {
            All(FilterFactory.getFilter(new ConstantTester(true))), Opening(FilterFactory.getFilter(new OpenableTester())), Creation(FilterFactory.getFilter(new CreatableTester())), Secondary(FilterFactory.getFilter(new CreatableTester())), Import(FilterFactory.getFilter(new ImportableTester())), KeyImport(
                                                                                                                                                                                                                                                                                                                                                    FilterFactory.getFilter(new CreatableTester(),
                                                                                                                                                                                                                                                                                                                                                                            new ImportableTester()));

            /**
             * Built once per SupportType when that enum loads, and reused on every
             * values(SupportType) call.
             */
            private final FilterFactory.Filter<DatabaseType> filter;

            private SupportType(FilterFactory.Filter<DatabaseType> filter) {
                this.filter = filter;
            }

            public FilterFactory.Filter<DatabaseType> getFilter() {
                return filter;
            }

            /**
             * Reads the private flag of the enclosing enum directly, which Java allows inside the
             * same top-level type.
             */
            private static class OpenableTester implements FilterFactory.FilterTest<DatabaseType> {
                @Override
                public boolean test(DatabaseType value) {
                    return value.openable;
                }
            }

            private static class CreatableTester implements FilterFactory.FilterTest<DatabaseType> {
                @Override
                public boolean test(DatabaseType value) {
                    return value.creatable;
                }
            }

            private static class ImportableTester implements FilterFactory.FilterTest<DatabaseType> {
                @Override
                public boolean test(DatabaseType value) {
                    return value.importable;
                }
            }

            /**
             * Gives its stored answer for any type and ignores the argument; All uses it with
             * true.
             */
            private static class ConstantTester implements FilterFactory.FilterTest<DatabaseType> {
                public ConstantTester(boolean value) {
                    this.value = value;
                }

                private final boolean value;

                @Override
                public boolean test(DatabaseType type) {
                    return value;
                }
            }
        }

        /**
         * Takes the capability flags, proxy creator, support checker and file defaults in that
         * order. Settings arguments are evaluated by the constant declarations before this runs,
         * so they are values captured at load time.
         */
        private DatabaseType(boolean openable,
                             boolean creatable,
                             boolean importable,
                             KeyStoreProxyCreatorFactory.KeyStoreProxyCreator creater,
                             SupportCheckerFactory.SupportChecker checker,
                             String defaultFileName,
                             String defaultFileExtension,
                             boolean useLastOpenedLocation) {
            this.openable = openable;
            this.creatable = creatable;
            this.importable = importable;
            // Creator and checker are the only per-constant state that can change later, through
            // setCreater and setChecker.
            this.creater = creater;
            this.checker = checker;

            // Stored as given, so an empty extension, as for UNKNOWN, MSCapi and PKCS11Config,
            // makes getDefaultFileName return the trimmed name alone.
            this.defaultFileName = defaultFileName;
            this.defaultFileExtension = defaultFileExtension;
            this.useLastOpenedLocation = useLastOpenedLocation;
        }

        /**
         * Synchronized on the class together with updateSupportedValues, so the list cannot be
         * replaced while it is being filtered. Each call runs every checker again before filtering
         * and copies the result into a new array, so callers can keep or change that array without
         * touching the enum.
         */
        public static synchronized DatabaseType[] values(SupportType support) {
            updateSupportedValues();

            return support.getFilter().filter(supportedValues).toArray(new DatabaseType[0]);
        }

        /**
         * CMS is the default whatever the checkers report, so it is returned even when CMS is not
         * in the supported list.
         */
        public static DatabaseType getDefaultType() {
            return CMS;
        }

        /**
         * Builds a new list instead of clearing the old one, asking each constant's checker in
         * declaration order. A checker installed through setChecker takes effect on the next call.
         */
        public static synchronized void updateSupportedValues() {
            supportedValues = new ArrayList<DatabaseType>();

            for (DatabaseType type : DatabaseType.values()) {
                // Only types whose checker answers true are kept, in declaration order, so CMS
                // always precedes JKS when both are present.
                if (type.checker.isSupported()) {
                    supportedValues.add(type);
                }
            }
        }

        /**
         * Can be null, as for UNKNOWN and PFX, unless replaced through setCreater.
         */
        public KeyStoreProxyCreatorFactory.KeyStoreProxyCreator getCreater() {
            return creater;
        }

        /**
         * Changes the creator on the shared constant for the whole program, not for a single
         * caller.
         */
        public void setCreater(KeyStoreProxyCreatorFactory.KeyStoreProxyCreator c) {
            creater = c;
        }

        /**
         * Takes effect only when updateSupportedValues or values(SupportType) runs next.
         */
        public void setChecker(SupportCheckerFactory.SupportChecker c) {
            this.checker = c;
        }

        /**
         * Returns the first type in declaration order whose default extension equals the argument,
         * ignoring case, and UNKNOWN if none does. The comparison includes any dot, so ".pfx"
         * finds PFX but "pfx" does not. An empty string matches UNKNOWN first, because UNKNOWN is
         * declared before MSCapi and PKCS11Config, which also have empty extensions.
         */
        public static DatabaseType getTypeForExtension(String extension) {
            for (DatabaseType type : DatabaseType.values()) {
                // A null argument makes equalsIgnoreCase throw NullPointerException on every pass.
                // The catch skips each one, so null ends in UNKNOWN.
                try {
                    // A type whose own extension is null just fails to match, since
                    // equalsIgnoreCase returns false for a null argument.
                    if (extension.equalsIgnoreCase(type.defaultFileExtension)) {
                        return type;
                    }
                } catch (RuntimeException e) {
                    continue;
                }
            }

            return UNKNOWN;
        }

        @Override
        public String getDefaultExtension() {
            return defaultFileExtension;
        }

        /**
         * Trims the stored name and appends the extension unless the name already ends with the
         * trimmed extension. Example: PFX gives "key" + ".pfx" = "key.pfx", and a name already
         * ending in ".pfx" comes back unchanged. An empty extension always counts as a suffix, so
         * MSCapi returns its empty name as is.
         */
        @Override
        public String getDefaultFileName() {
            final String fn = defaultFileName.trim();
            if (defaultFileExtension != null && fn.endsWith(defaultFileExtension.trim())) {
                return fn;
            }
            // The untrimmed extension is appended here, while the suffix test above uses the
            // trimmed one.
            return fn + defaultFileExtension;
        }

        /**
         * Only CMS supports password options and certificate modifications; every other type
         * answers false to both methods.
         */
        public boolean supportsPasswordOptions() {
            return this == CMS;
        }

        public boolean supportsCertModifications() {
            return this == CMS;
        }

        /**
         * Text-to-type map for the -type, -target_type, -new_format, -old_format and
         * -secondaryDbType options. Only CMS, JKS, JCEKS and PKCS12 have words, with kdb as a
         * second word for CMS and p12 for PKCS12. PFX, the PKCS11 types and MSCapi cannot be
         * chosen through this parser, and the words are independent of the default file
         * extensions.
         */
        public static class DatabaseTypeParser implements ParserFactory.ParserDelegate<DatabaseType> {
            private static final Map<String, DatabaseType> parseMap = new TreeMap<String, DatabaseType>(ComparatorFactory.newIgnoreCaseStringComparator());

            static {
                // Keys ignore case, so "KDB" and "Cms" both give CMS.
                parseMap.put("cms", DatabaseType.CMS); //$NON-NLS-1$ //$NON-NLS-1$
                parseMap.put("kdb", DatabaseType.CMS); //$NON-NLS-1$ //$NON-NLS-1$
                parseMap.put("jks", DatabaseType.JKS); //$NON-NLS-1$ //$NON-NLS-1$
                parseMap.put("jceks", DatabaseType.JCEKS); //$NON-NLS-1$ //$NON-NLS-1$
                parseMap.put("pkcs12", DatabaseType.PKCS12); //$NON-NLS-1$ //$NON-NLS-1$
                parseMap.put("p12", DatabaseType.PKCS12); //$NON-NLS-1$ //$NON-NLS-1$
            }

            @Override
            public DatabaseType parse(String value) throws KeyManagerException {
                if (parseMap.containsKey(value)) {
                    return parseMap.get(value);
                }

                // The error text lists the six accepted words in sorted order: cms, jceks, jks,
                // kdb, p12, pkcs12.
                throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_DATABASE_TYPE,
                                              value,
                                              getValidValues().toString());
            }

            @Override
            public Collection<? extends String> getValidValues() {
                return parseMap.keySet();
            }
        }

        /**
         * Replaced as a whole by updateSupportedValues and read only inside values(SupportType),
         * both under the class lock.
         */
        private static Collection<DatabaseType> supportedValues;

        /**
         * Capability flags fixed at construction and read by the SupportType testers.
         */
        private final boolean openable;
        private final boolean creatable;
        private final boolean importable;

        private KeyStoreProxyCreatorFactory.KeyStoreProxyCreator creater;
        private SupportCheckerFactory.SupportChecker checker;

        /**
         * File defaults are final. For CMS, JKS, JCEKS and PKCS12 they hold the settings values
         * read when the enum loaded.
         */
        private final String defaultFileName;
        private final String defaultFileExtension;
        private final boolean useLastOpenedLocation;

        static {
            // Runs after every constant and the static fields above are ready, so each checker
            // exists when the first availability scan runs at class load.
            updateSupportedValues();
        }

        /**
         * Returns the flag fixed at load time: true for PFX and PKCS11Direct, false for UNKNOWN,
         * MSCapi and PKCS11Config, and for the four file keystores whatever the matching setting
         * held then.
         */
        @Override
        public boolean useLastOpenedLocation() {
            return useLastOpenedLocation;
        }
    }

    /**
     * Common view of CommandType and Parameter for code that only needs flag text. Implementers
     * can return null, as CommandType does for its internal constants and for Version and Help.
     */
    interface CommandLineParameterEnum {
        /**
         * Get the syntax used to indicate command, object, or parameter type in
         * a command line
         * 
         * @return The syntax used to indicate command, object, or parameter
         *         type in a command line
         */
        String getCommandLineParameter();
    }

    /**
     * Tag text kept as an interface constant, so it is implicitly public, static and final and is
     * shared by every implementer of Constants.
     */
    static final String certRequestTag = "IkeymanCertificateRequest"; //$NON-NLS-1$
}
