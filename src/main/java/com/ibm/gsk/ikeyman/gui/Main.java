package com.ibm.gsk.ikeyman.gui;

import com.ibm.crypto.provider.IBMJCE;
import com.ibm.gsk.ikeyman.command.CommandFactory;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.ControlObject;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.MessageObject;
import com.ibm.gsk.ikeyman.command.KeyStoreItemLoader;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.command.cli.CommandParser;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.gui.panels.CertificateDataPanel;
import com.ibm.gsk.ikeyman.gui.panels.InputPanelFactory;
import com.ibm.gsk.ikeyman.gui.panels.InputPanelFactory.InputDialogType;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.Debug;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.security.cmskeystore.CMSProvider;

import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The graphical start: the dialog for a new self-signed certificate, or with -certreq for a new
 * certificate request, in a key database:
 * <pre>
 * [-certreq] -db &lt;file&gt; [-type &lt;type&gt;] [-pw &lt;password&gt;] [-file &lt;request file&gt;]
 * </pre>
 * The parameters are those of the command line's -cert -create and -certreq -create; the dialog
 * gives the label, the distinguished name and the key's data. A password not given with -pw is
 * asked for on the console. On OK the command runs and its result or error is shown; after an
 * error the dialog opens again. The exit status is 0 once the item was created, 1 otherwise.
 */
public final class Main {
	private static final String CERTIFICATE_REQUEST = "-certreq"; //$NON-NLS-1$

	private Main() {
	}

	/**
	 * @param args the parameters, as above
	 */
	public static void main(String[] args) throws InterruptedException, InvocationTargetException {
		start();
		AtomicInteger status = new AtomicInteger(1);
		// Swing components must be built and shown on the event dispatch thread. invokeAndWait
		// blocks main until the dialog has finished. The lambda cannot assign a local variable, so
		// the status is held in an AtomicInteger.
		SwingUtilities.invokeAndWait(() -> status.set(showDialog(args)));
		System.exit(status.get());
	}

	/**
	 * Gets the tool ready for the graphical interface: the settings, then the providers.
	 */
	static void start() {
		// The settings must be set before Constants is first used, because its enums read them
		// while they are built.
		KeymanSettings.setCLI(false);
		Security.addProvider(new IBMJCE());
		Security.addProvider(new CMSProvider());
	}

	private static int showDialog(String[] args) {
		// -certreq is recognised only as the first argument. Anywhere else it goes to the parser
		// with the other parameters.
		InputDialogType type = args.length > 0 && args[0].equalsIgnoreCase(CERTIFICATE_REQUEST)
				? InputDialogType.CertificateRequest : InputDialogType.SelfsignedCertificate;
		KeyStoreItemLoader loader = new KeyStoreItemLoader();
		try {
			ParameterMap map = parse(type, args);
			CertificateDataPanel panel = new CertificateDataPanel(type);
			// The same panel and parameter map are used for every try, and the database loader
			// keeps what earlier tries opened.
			while (InputPanelFactory.showDialog(null, type, panel)) {
				try {
					String result = create(panel, map, loader);
					JOptionPane.showMessageDialog(null, result, type.getTitle(), JOptionPane.INFORMATION_MESSAGE);
					return 0;
				} catch (KeyManagerException | CancelledException e) {
					Debug.throwing(e);
					// A cancelled console password prompt is shown like an error, and then the
					// dialog opens again.
					JOptionPane.showMessageDialog(null, e.getMessage(), type.getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
			return 1;
		} catch (KeyManagerException e) {
			Debug.throwing(e);
			JOptionPane.showMessageDialog(null, e.getMessage(), type.getTitle(), JOptionPane.ERROR_MESSAGE);
			return 1;
		} finally {
			try {
				// A close error is shown but does not change the exit status already returned.
				loader.closeAll();
			} catch (KeyManagerException e) {
				Debug.throwing(e);
				JOptionPane.showMessageDialog(null, e.getMessage(), type.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Reads the parameters as the command line reads those of -cert -create (or -certreq
	 * -create for a certificate request).
	 *
	 * @param type the kind of dialog
	 * @param args the parameters, after -certreq for a certificate request
	 * @return the command and its parameters
	 */
	static ParameterMap parse(InputDialogType type, String[] args) throws KeyManagerException {
		boolean request = type == InputDialogType.CertificateRequest;
		// For a certificate, ["-db", "k.kdb"] becomes ["-cert", "-create", "-db", "k.kdb"], which
		// is two longer. For a request, ["-certreq", "-db", "k.kdb"] becomes ["-certreq",
		// "-create", "-db", "k.kdb"], which is one longer, because -certreq is replaced rather
		// than added.
		String[] line = new String[args.length + (request ? 1 : 2)];
		line[0] = request ? CERTIFICATE_REQUEST : "-cert"; //$NON-NLS-1$
		line[1] = "-create"; //$NON-NLS-1$
		System.arraycopy(args, request ? 1 : 0, line, 2, args.length - (request ? 1 : 0));
		return CommandParser.parse(line);
	}

	/**
	 * Runs the command with the dialog's data, as OK does.
	 *
	 * @param panel the dialog's panel
	 * @param map the command and the parameters given at the start; the panel's are added
	 * @param loader the databases open in this run
	 * @return the message that tells what was made
	 */
	static String create(CertificateDataPanel panel, ParameterMap map, KeyStoreItemLoader loader)
			throws KeyManagerException, CancelledException {
		panel.getParameters(map);
		// No listener and no displayer are passed, so the command returns its result instead of
		// showing it.
		ControlObject result = CommandFactory.getCommand(map).invoke(loader, null, null);
		if (result instanceof MessageObject) {
			return ((MessageObject) result).getMessage();
		}
		// The command returned no message, so this text is built from the label and database name
		// in the map.
		return MessageFormat.format(Messages.getString("Message.NewSelfSignedCertificate"), //$NON-NLS-1$
				map.get(Parameter.Label), map.get(Parameter.DatabaseName));
	}
}
