package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.command.password.KeymanPasswordCallback;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.FileName;
import com.ibm.gsk.ikeyman.util.KeymanSettings;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class DatabaseDescriptorFactory {
	
	//Enum to indicate the role of a database descriptor
	public  static enum DescriptorType{
		/**
		 * The display text of each role is read from the message file using the key "Message."
		 * followed by its name.
		 */
		Source, Target, Secondary;
		@Override
		public String toString(){
			return Messages.getString("Message." + this.name());
		}
	}
	
	/**
	 * <p>
	 * Builds the source, target or secondary descriptor described by the command parameters.
	 * </p>
	 * @throws KeyManagerException
	 */
	public static DatabaseDescriptor getDatabaseDescriptor(final CommandParameters params, final CallbackHandler handler, final DescriptorType type) throws KeyManagerException{
		
		DatabaseDescriptor descriptor = null;
		
		// Each descriptor role has its own parameter names: source uses the database name and
		// password, target uses the target names, secondary uses the secondary database names.
		switch (type){
		
			case Source:{
				descriptor = getSourceDescriptor(params, handler);
				break;
			}
			
			case Target:{
				descriptor = getTargetDescriptor(params, handler);
				break;
			}
			
			case Secondary:{
				descriptor = getSecondaryDescriptor(params, handler);
				break;
			}
		
		}
		return descriptor;
	}
	
	/**
	 * <p>
	 * The descriptor is used to store a descriptor for a keystore where the user has requested a change in keystore type
	 * </p>
	 * @throws KeyManagerException
	 */
	public static DatabaseDescriptor getDatabaseDescriptor(final DatabaseDescriptor descriptor, final DatabaseType newType) throws KeyManagerException{
		DatabaseDescriptor result = null;
		
		switch (newType){
		case CMS:{
			result = CMSDatabaseDescriptorImpl.getDescriptor(descriptor);
			break;
		}
		
		case PKCS12:{
			result = PKCS12DatabaseDescriptorImpl.getDescriptor(descriptor);
			break;
		}
		
		// Only CMS and PKCS12 need their own classes; other types are kept as generic descriptors
		// with the new type.
		default:{
			//note - this routine cannot specifiy a PKCS11Direct or PKCS11config token descriptor.
			result = DatabaseDescriptorImpl.getDescriptor(descriptor, newType);
		}
		}
		return result;
	}
	
	/**
	 * <p>
	 * This will create a secondary descriptor, it relies on either the secondarydb type being passed into the command line, or
	 * attempt to derive it from the file extension.
	 * </p>
	 * @throws KeyManagerException
	 */
	private static DatabaseDescriptor getSecondaryDescriptor(final CommandParameters params, final CallbackHandler handler) throws KeyManagerException{
		
		DatabaseDescriptor descriptor = null;
		DatabaseType secondaryType = null;
		
		// Without SecondaryDbType the type is derived from the secondary file name, with unknown
		// extensions falling back to the default type.
		if (params.isParameterPresent(Parameter.SecondaryDbType))
			secondaryType = params.getSecondaryDbType();
		else
			secondaryType = deriveDatabaseType(new FileName(params.getSecondaryDb()));
		
		switch (secondaryType){
		
			case CMS:{
				descriptor = CMSDatabaseDescriptorImpl.getSecondaryDescriptor(params, handler);
				break;
			}
			
			case PKCS12:{
				descriptor = PKCS12DatabaseDescriptorImpl.getSecondaryDescriptor(params, handler);
				break;
			}
			
			// Crypto tokens cannot act as secondary databases because they hold the secondary
			// themselves.
			case PKCS11Direct:
			case PKCS11Config:{
				throw new InternalKeyManagerException(ExceptionReason.INVALID_OPERATION, "PKCS11Direct db cannot be secondary");
			}
			
			
			default:{
				descriptor = DatabaseDescriptorImpl.getSecondaryDescriptor(params, handler);
			}
			
		}
		return descriptor;
	}
		
	/**
	 * <p>
	 * Retrieves a target database
	 * </p>
	 * @throws KeyManagerException
	 */
	private static DatabaseDescriptor getTargetDescriptor(final CommandParameters params, final CallbackHandler handler) throws KeyManagerException{
		DatabaseDescriptor descriptor = null;
		DatabaseType targetType = null;
		
		//Note that if target type is not set, derive it from the other command parameters.
		if (params.isParameterPresent(Parameter.TargetType))
			targetType = params.getTargetType();
		else if (params.isParameterPresent(Parameter.Target)){
			final FileName name = new FileName (params.getTarget());
			
			final String extension = name.getFileExtension();
			
			//if we don't know the file type, then set the default type.
			targetType = DatabaseType.getTypeForExtension(extension);
			if (targetType == DatabaseType.UNKNOWN){
				targetType = DatabaseType.getDefaultType();
			}
		}
		else if (params.isParameterPresent(Parameter.Crypto)){
			//the default type will be EIther PKCS11Config or PKCS11Direct
			if (params.isParameterPresent(Parameter.RelativeSlotNumber))
				targetType = DatabaseType.PKCS11Direct;
			else
				targetType = DatabaseType.PKCS11Config;
		}
		else {
			//no target database was given
			throw new InternalKeyManagerException(ExceptionReason.NO_TARGET_DATABASE_SPECIFIED);
		}
		
		//We should now have set the targetType, so return a matching database type usign the target and
		//target password
		switch (targetType){
			
			case CMS:{
				descriptor = CMSDatabaseDescriptorImpl.getTargetDescriptor(params, handler);
				break;
			}
			
			case PKCS12:{
				descriptor = PKCS12DatabaseDescriptorImpl.getTargetDescriptor(params, handler);
				break;
			}
			
			case PKCS11Direct:{
				descriptor = PKCS11ImplDatabaseDescriptorDirectImpl.getDescriptor(params, handler, DescriptorType.Target);
				break;
			}
			case PKCS11Config:{
				descriptor = PKCS11ImplDatabaseDescriptorConfigImpl.getDescriptor(params, handler, DescriptorType.Target);
				break;
			}
			
			default:{
				descriptor = DatabaseDescriptorImpl.getTargetDescriptor(params, handler, targetType);
			}
		}
		return descriptor;		
	}
	
	/**
	 * <p>
	 * Routine to build a descriptor of the source Database
	 * This will check if the source type is set, and, if not, if the
	 * source parameter is set and can then determine the type
	 * </p>
	 * @throws KeyManagerException
	 */
	private static DatabaseDescriptor getSourceDescriptor(final CommandParameters params, final CallbackHandler handler) throws KeyManagerException{
		
		DatabaseDescriptor descriptor = null;
		DatabaseType sourceType = null;
		
		
		// Type checking order matters: an explicit type, then the old format, then the database
		// file extension, then a crypto token, then a PKCS12 file. The first one present decides.
		if (params.isParameterPresent(Parameter.Type))
			sourceType = params.getType();
		else if (params.isParameterPresent(Parameter.OldFormat))
			sourceType = params.getOldFormat();
		else if (params.isParameterPresent(Parameter.DatabaseName)){
			final FileName name = new FileName (params.getDatabaseName());
			
			final String extension = name.getFileExtension();
			
			//if we don't know the file type, then set the default type.
			sourceType = DatabaseType.getTypeForExtension(extension);
			// An unrecognised extension falls back to the default type instead of failing.
			if (sourceType == DatabaseType.UNKNOWN){
				sourceType = DatabaseType.getDefaultType();
			}
		}
		else if (params.isParameterPresent(Parameter.Crypto)){
			//the default type will be EIther PKCS11Config or PKCS11Direct
			if (params.isParameterPresent(Parameter.RelativeSlotNumber))
				sourceType = DatabaseType.PKCS11Direct;
			else
				sourceType = DatabaseType.PKCS11Config;
		}
		else if (params.isParameterPresent(Parameter.File)){
			//either a pfx or a p12 file - both are handled as PKCS12
			sourceType = DatabaseType.PKCS12;			
		}
		else {
			//no source database was given
			throw new InternalKeyManagerException(ExceptionReason.NO_SOURCE_DATABASE_SPECIFIED);
		}
		
		//check for incorrect parameter use.
		if (params.isParameterPresent(Parameter.Pfx)
				&& params.isPfx() 
				&&  sourceType != DatabaseType.PKCS12){
			throw new KeyManagerException(ExceptionReason.INVALID_PFX_OPTION);
		}

		
		//We should now have set the sourceType, so return a matching database type.
		switch (sourceType){
			
			case CMS:{
				descriptor = CMSDatabaseDescriptorImpl.getDescriptor(params, handler);
				break;
			}
			
			case PKCS12:{
				descriptor = PKCS12DatabaseDescriptorImpl.getDescriptor(params, handler);
				break;
			}
			
			case PKCS11Direct:{
				descriptor = PKCS11ImplDatabaseDescriptorDirectImpl.getDescriptor(params, handler, DescriptorType.Source);
				break;
			}
			case PKCS11Config:{
				descriptor = PKCS11ImplDatabaseDescriptorConfigImpl.getDescriptor(params, handler, DescriptorType.Source);
				break;
			}
			
			default:{
				descriptor = DatabaseDescriptorImpl.getDescriptor(params, handler, sourceType);
			}
		}
		return descriptor;		
	}
	
	/**
	 * Returns the type of the file given it's name.
	 * @param name the filename to extract the type from.
	 * @return the inferred database type.
	 */
	public static DatabaseType deriveDatabaseType(final FileName name){
		final String extension = name.getFileExtension();
		
		final DatabaseType type = DatabaseType.getTypeForExtension(extension);
		// Unknown extensions map to the default type, so this method never returns UNKNOWN.
		if (type == DatabaseType.UNKNOWN){
			return DatabaseType.getDefaultType();
		}
		return type;
	}
	
	/**
	 * <p>
	 * Interface to store information about the target/source database
	 * </p>
	 * <p>
	 * This version has generic database information
	 * </p>
	 *
	 */
	public static interface DatabaseDescriptor{
		
		/**
		 * Returns the password for this database, potentially null. If the password is null and promptIfNull
		 * is set, the password is requested through the callback handler first.
		 * @return the password associated with this database, null if there is no password.
		 */
		public String getPassword(boolean promptIfNull, boolean create) throws KeyManagerException, CancelledException;
		
		/**
		 * Returns if the keystore is password protected.
		 * @return true if the keystore is password protected, false otehrwise
		 */
		public boolean isPasswordProtected();
		
		/**
		 * Sets the password protection state on this keystore.
		 */
		public void setPasswordProtected(boolean value);
		
		/**
		 * Returns the password associated with this database, potentially null
		 */
		public String getPassword();
		
		/**
		 * Returns the type of the database.
		 * @return the type of the database.
		 */
		public DatabaseType getType();
		
		/**
		 * Returns the fully qualified file name of the database on disk, or the location of the CMSDatabase
		 * @return the fully qualified file name of the database on disk
		 */
		public String getFileNameString();
		
		/**
		 * Returns the file name of the database.
		 * @return the file name of the database
		 */
		public FileName getFileName();
		
		/**
		 * Sets the fully quallified file name of this keystore descriptor.
		 * @param name
		 */
		public void setFileName(final String name);
		
		/**
		 * Sets the type for this descriptor
		 * @param newType
		 */
		public void setType(DatabaseType newType);
		
		/**
		 * Returns the command parameters that describe this database, either as the target or as the source.
		 * @param isTarget
		 * @throws KeyManagerException
		 */
		public ParameterMap getDatabaseParameters(final boolean isTarget) throws KeyManagerException;

		/**
		 * <p>
		 * Updates the descriptor to contain the new password, note that the password
		 * may be null
		 * </p>
		 * @param newPassword
		 */
		public void setPassword(String newPassword);
		
		/**
		 * <p>
		 * Method that will return true if the descriptor supports the action passed in.
		 * </p>
		 * @param action
		 * @return true if this descriptor allows this action
		 */
		public boolean allowsAction(final CommandType action);
		
		public void setPassword(final CommandParameters params) throws KeyManagerException;
	}
	
	/**
	 * <p>
	 * This interface specifies a view onto a CMS database.
	 * 
	 *
	 */
	public static interface CMSDatabaseDescriptor extends DatabaseDescriptor{
		/**
		 * <p>
		 * Returns wether to use stash or not.
		 * </p>
		 */
		public boolean isUseStash();
		
		/**
		 * <p>
		 * Updates the password expiry time. The format for this is unix time
		 * </p>
		 * @param time the number of seconds since the epoch
		 */
		public void setPasswordExpiryTimeSinceEpoch(final int time);
		
		/**
		 * <p>
		 * Get the password expiry time (seconds since epoch city)
		 * </p>
		 */
		public int getPasswordExpiryTime();
		
		public void setStash(final boolean useStash);
	}
	
	/**
	 * <p>
	 * This interface provides access to the pfx specific data
	 * </p>
	 *
	 */
	public static interface PKCS12DatabaseDescriptor extends DatabaseDescriptor{
		/**
		 * <p>
		 * Returns wether this is a PfxFile or not
		 * </p>
		 * @return true if this is a pfx file
		 */
		public boolean isPfxFile();
	}
	
	/**
	 * <p>
	 * Provides access to the database descriptor for keystore types that have a secondary db
	 * </p>
	 *
	 */
	public static interface DescriptorContainer extends DatabaseDescriptor{
		/**
		 * <p>
		 * Returns the secondary database descriptor, null if none has been defined.
		 * </p>
		 */
		public DatabaseDescriptor getSecondaryDescriptor();
	}
	
	/**
	 * <p>
	 * Interface that provides access to the PKCS11Direct database descriptor.
	 * Basically this defines the slot number.
	 * </p>
	 *
	 */
	public static interface PKCS11ImplDatabaseDescriptorDirect extends PKCS11ImplDatabaseDescriptor{
		public int getSlotNumber();
	}
	
	/**
	 * <p>
	 * Interface that provides a view onto a PKCS11 Impl (either direct or config)
	 * </p>
	 *
	 */
	public static interface PKCS11ImplDatabaseDescriptor extends DescriptorContainer{
		/**
		 * <p>
		 * Returns the name of the descriptor.
		 * </p>
		 */
		public String getName();
		
		public String getProvider();
	}
	
	/**
	 * <p>
	 * Interface to provide access to the config keystore descriptor.
	 * </p>
	 *
	 */
	public static interface PKCS11ImplDatabaseDescriptorConfig extends PKCS11ImplDatabaseDescriptor{

		public String getTokenLabel();
	}
	
	
	private static class DatabaseDescriptorImpl implements DatabaseDescriptor{
		
		/*
		 * Stores the file name.
		 */
		private String fileNameString;
		
		/*
		 * Stores the password
		 */
		private String password;
		
		/**
		 * Stores the parsed name of the file.
		 */
		private FileName fileName;
		
		/*
		 * Stores the database type.
		 */
		private DatabaseType type;
		
		/**
		 * Stores the password callback handler.
		 */
		private CallbackHandler passwordCallbackHandler;
		
		/**
		 * Stores the type of the descriptor, used to ask for a password
		 */
		private DescriptorType descriptorType;
		
		private boolean isPasswordProtected = true;
		
		@Override
		public boolean equals(final Object o){
			// Descriptors are equal only when they are the exact same class and their parsed file
			// names are equal; the password and type are not compared.
			if (o != null && o.getClass().equals(this.getClass()))
				return ((DatabaseDescriptorImpl)o).fileName.equals(this.fileName);
			else
				return false;
		}
		
		@Override
		public int hashCode(){
			// Matches equals by using the class and the parsed file name only.
			return this.getClass().hashCode() + fileName.hashCode();
		}
		
		/**
		 * <p>
		 * Stores the database details and the handler used to prompt for a missing password.
		 * </p>
		 * @throws KeyManagerException
		 */
		public DatabaseDescriptorImpl(final String fileName, final String password, final CallbackHandler handler, final DatabaseType type, final DescriptorType descriptorType) throws KeyManagerException{
			this.fileNameString = fileName;
			this.fileName = new FileName(fileName);
			this.password = password;
			this.passwordCallbackHandler = handler;
			this.type = type;
			this.descriptorType = descriptorType;
		}
		
		public DatabaseDescriptorImpl(final DatabaseDescriptor descriptor, final DatabaseType newType) throws KeyManagerException{
			// The copy gets no callback handler and is always marked as a source, so it cannot
			// prompt for a missing password.
			this(descriptor.getFileNameString(), descriptor.getPassword(), null, newType, DescriptorType.Source);
		}

		public String getPassword(boolean promptIfNull, boolean create) throws KeyManagerException, CancelledException{
			// A prompt happens only when no password is held and the caller asks for one; a
			// password that is already set is returned without calling the handler.
			if (this.password == null && promptIfNull){
				
				KeymanPasswordCallback pwdCallback = new KeymanPasswordCallback(this.type, this.descriptorType, this.fileNameString, create);
				try {
					// Descriptors built from another descriptor have a null handler, so this
					// prompt is only reached on descriptors built from command parameters or given
					// a password beforehand.
					this.passwordCallbackHandler.handle(new Callback[] {pwdCallback});
				} catch (IOException e) {
					throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
				} catch (UnsupportedCallbackException e) {
					throw new InternalKeyManagerException(ExceptionReason.UNSUPPORTED_CALLBACK, e);
				}
				ParameterMap passwords = pwdCallback.getPasswordMap();
				// A null map from the callback means the user cancelled the prompt.
				if (passwords == null){
					throw new CancelledException();
				} else {
					// An empty password from the prompt is rejected, so an empty string is never
					// stored through this path.
					if (((String)passwords.get(Parameter.Password)).length() == 0)
						throw new KeyManagerException(ExceptionReason.PASSWORD_CANNOT_BE_NULL);
					
					// Subclasses override this to take extra values from the same prompt, such as
					// the stash and expiry settings for CMS.
					updateDescriptor(passwords);
				}
			}

			return this.password;
		}
		
		public boolean isPasswordProtected(){
			return this.isPasswordProtected;
		}
		
		public void setPasswordProtected(boolean value){
			isPasswordProtected = value;
		}
		
		protected void updateDescriptor(final ParameterMap map){
			//we are using a new password
			this.password = (String)map.get(Parameter.Password);
		}
		
		public String getPassword(){
			return password;
		}
		
		public DatabaseType getType(){
			return this.type;
		}
		public String getFileNameString(){
			return this.fileNameString;
		}
		public FileName getFileName(){
			return this.fileName;
		}
		
		public static DatabaseDescriptor getDescriptor(final CommandParameters params, final CallbackHandler handler,final DatabaseType type) throws KeyManagerException{
			String password = null;
			if (params.isParameterPresent(Parameter.Password))
				password = params.getPassword();
			return new DatabaseDescriptorImpl(params.getDatabaseName(), password, handler, type, DescriptorType.Source);
		}
		
		public static DatabaseDescriptor getDescriptor(final DatabaseDescriptor descriptor, final DatabaseType newType) throws KeyManagerException{
			return new DatabaseDescriptorImpl(descriptor, newType);
		}
		
		public static DatabaseDescriptor getTargetDescriptor(final CommandParameters params, final CallbackHandler handler,final DatabaseType type)throws KeyManagerException{
			String password = null;
			if (params.isParameterPresent(Parameter.TargetPassword))
				password = params.getTargetPassword();
			return new DatabaseDescriptorImpl(params.getTarget(), password, handler, type, DescriptorType.Target);
		}

		
		public static DatabaseDescriptor getSecondaryDescriptor(final CommandParameters params, final CallbackHandler handler) throws KeyManagerException{
			String password = null;
			if (params.isParameterPresent(Parameter.SecondaryDbPassword))
				password = params.getSecondaryDbPassword();

			// The type comes from SecondaryDbType when given, otherwise it is derived from the
			// file extension as the factory does.
			return new DatabaseDescriptorImpl(params.getSecondaryDb(),
					password,
					handler,
					params.isParameterPresent(Parameter.SecondaryDbType) ? params.getSecondaryDbType() : deriveDatabaseType(new FileName(params.getSecondaryDb())),
					DescriptorType.Secondary);

		}
		
		public void setFileName(final String name){
			this.fileNameString = name;
			this.fileName = new FileName (name);
		}
		
		public void setType(final DatabaseType newType){
			this.type = newType;
		}
		
		public ParameterMap getDatabaseParameters(final boolean isTarget) throws KeyManagerException{
			final ParameterMap params = new ParameterMap();
			if (isTarget){
				params.put(Parameter.Target, this.getFileNameString());
				params.put(Parameter.TargetPassword, this.getPassword());
				params.put(Parameter.TargetType, this.getType());
			}
			else{
				params.put(Parameter.DatabaseName, this.getFileNameString());
				params.put(Parameter.Password, this.getPassword());
				params.put(Parameter.Type, this.getType());
			}
			return params;
		};
		
		public String toString(){
			return Messages.getString("Label.Database") + " " + fileName;
		}
		
		public void setPassword(final String newPassword){
			this.password = newPassword;
		}
		
		public boolean allowsAction(final CommandType action){
			boolean result = true;
			// Stashing and showing the password expiry are refused for generic databases; every
			// other action, including ones not listed, is allowed.
			switch (action){
			case StashDBPassword:
			case DisplayDBPasswordExpiry:{
				result = false;
				break;
			}
			case ConvertDB:
			case ChangeDBPassword:{
				//this action is allowed for the following calls
				break;
			}
			}			
			return result;
		}

		public void setPassword(final CommandParameters params) throws KeyManagerException {
			if (params.isParameterPresent(Parameter.NewPassword))
				password = params.getNewPassword();

		}

	}
	
	/**
	 * <p>
	 * This class descriptor is a CMS database descriptor.
	 * </p>
	 *
	 */
	private static class CMSDatabaseDescriptorImpl extends DatabaseDescriptorImpl implements CMSDatabaseDescriptor{
		
		private boolean useStash = false;
		
		/*
		 * This stores the password expiry time.
		 * Note that the value here is seconds since epoch city
		 */
		private int passwordExpiryTime = 0;
		
		public CMSDatabaseDescriptorImpl(final String fileName, final String password, final CallbackHandler handler, final boolean useStash, final int passwordExpiry, final DescriptorType descriptorType) throws KeyManagerException{
			super(fileName, password, handler, DatabaseType.CMS, descriptorType);
			this.useStash = useStash;
			
			// A non-zero value here is a number of days from now, not an epoch time; zero is
			// stored unchanged and means no expiry is set.
			if (passwordExpiry != 0)
				setPasswordExpiryTime(passwordExpiry);
			else
				this.passwordExpiryTime = passwordExpiry;
		}
		
		public CMSDatabaseDescriptorImpl(final DatabaseDescriptor descriptor) throws KeyManagerException {
			// A converted descriptor starts with stashing off and no expiry, since the source
			// descriptor does not carry those values.
			this(descriptor.getFileNameString(), descriptor.getPassword(), null, false, 0, DescriptorType.Source);
		}
		
		/**
		 * <p>
		 * Set the expiry time to "now" + days
		 * </p>
		 * @param days
		 */
		private void setPasswordExpiryTime(final int days){
			if (days == 0)
				this.passwordExpiryTime = 0;
			else{
				// Adds the days to the current local date, then stores whole seconds since the
				// epoch cut to int; for example, now plus 30 days gives the current epoch seconds
				// plus 2,592,000.
				final Calendar tempCal = Calendar.getInstance();
				tempCal.add(Calendar.DAY_OF_YEAR, days);
				this.passwordExpiryTime = (int)(tempCal.getTimeInMillis() / 1000);
			}
		}
		
		public boolean isUseStash(){
			return this.useStash;
		}
		
		public int getPasswordExpiryTime(){
			return this.passwordExpiryTime;
		}
		
		public static CMSDatabaseDescriptor getDescriptor(final CommandParameters params, final CallbackHandler handler) throws KeyManagerException{
			// Expire is a number of days; zero means no expiry time.
			final int expire = params.isParameterPresent(Parameter.Expire) ? params.getExpire() : 0;
			boolean stash;
			// With no StashPassword parameter, the configured default stashing state is used.
			if (params.isParameterPresent(Parameter.StashPassword))
				stash = params.isStash();
			else
				// If STASH not specified use the default
				stash = KeymanSettings.Setting.DefaultPasswordStashingState.getBoolean();
			
			if (stash){
				if (params.isParameterPresent(Parameter.Password))
					// password to use as the original to enable stashing
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), params.getPassword(), handler, true, expire, DescriptorType.Source);
				else
					// Create a descriptor with a null password
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), null, handler, true, expire, DescriptorType.Source);
			}
			else {
				if (params.isParameterPresent(Parameter.Password))
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), params.getPassword(), handler, false, expire, DescriptorType.Source);
				else
					return new CMSDatabaseDescriptorImpl(params.getDatabaseName(), null, handler, false , expire, DescriptorType.Source);
			}
		}
		
		public static CMSDatabaseDescriptor getDescriptor(final DatabaseDescriptor descriptor) throws KeyManagerException{
			return new CMSDatabaseDescriptorImpl(descriptor);
		}
		
		public static DatabaseDescriptor getSecondaryDescriptor(final CommandParameters params, final CallbackHandler handler) throws KeyManagerException{
			if (params.isParameterPresent(Parameter.SecondaryDbPassword))
				return new CMSDatabaseDescriptorImpl(params.getSecondaryDb(), params.getSecondaryDbPassword(), handler, false, 0, DescriptorType.Secondary);
			else
				return new CMSDatabaseDescriptorImpl(params.getSecondaryDb(), null, handler, false, 0 ,DescriptorType.Secondary);

		}
		
		
		public static DatabaseDescriptor getTargetDescriptor(final CommandParameters params, final CallbackHandler handler)throws KeyManagerException{
			if (params.isParameterPresent(Parameter.TargetPassword))
				return new CMSDatabaseDescriptorImpl(params.getTarget(), params.getTargetPassword(), handler, false, 0, DescriptorType.Target);
			else
				return new CMSDatabaseDescriptorImpl(params.getTarget(), null, handler, false, 0, DescriptorType.Target);
		}
		
		@Override
		public boolean allowsAction(final CommandType action){
			boolean result = true;
			// CMS keystores can stash only when password protected and always show the expiry; all
			// other actions follow the base rules.
			switch (action){
			case StashDBPassword:{
				result = this.isPasswordProtected();
				break;
			}
			case DisplayDBPasswordExpiry:{
				result = true;
				break;
			}
			default:{
				result = super.allowsAction(action);
			}
			}			
			return result;
			
		}
		
		@Override
		protected void updateDescriptor(final ParameterMap map){
			super.updateDescriptor(map);
			// Stash and expiry are updated only when the password callback returned them;
			// otherwise the values given at construction are kept.
			if (map.containsKey(Parameter.StashPassword)){
				this.useStash = (Boolean)map.get(Parameter.StashPassword);
			}
			if (map.containsKey(Parameter.Expire)){
				// The callback value is a number of days, so it is converted to an epoch time just
				// like the Expire command parameter.
				this.setPasswordExpiryTime((Integer)map.get(Parameter.Expire));
			}
		}
		
		/*
		 * Set the password, the stash state and the expiry time
		 */
		public void setPassword(final CommandParameters params) throws KeyManagerException{
			// The base class replaces the password only when NewPassword is present; stash is
			// always reset below, either from the parameters or from the default setting.
			super.setPassword(params);
			if (params.isParameterPresent(Parameter.StashPassword))
				this.useStash = params.isStash();
			else
				// If STASH not specified just use the default
				this.useStash = KeymanSettings.Setting.DefaultPasswordStashingState.getBoolean();
			
			// Without Expire the previous expiry time is kept, unlike the stash flag, which falls
			// back to the default.
			if (params.isParameterPresent(Parameter.Expire))
				this.setPasswordExpiryTime(params.getExpire());
		}

		public void setStash(boolean stash) {
			this.useStash = stash;
		}

		public void setPasswordExpiryTimeSinceEpoch(int time) {
			this.passwordExpiryTime = time;
		}
	}
	
	/**
	 * Partial descriptor that does not allow the password to be changed, the keystore to be converted to a different
	 * keystore type or certificates to be exported.
	 *
	 */
	private abstract static class AbstractPKCS11ImplDatabaseDescriptor extends DatabaseDescriptorImpl implements PKCS11ImplDatabaseDescriptor{
		//Stores the descriptor for the secondary keyfile.
		private DatabaseDescriptor secondaryDb;
		
		public AbstractPKCS11ImplDatabaseDescriptor(final String fileName, final String password, final CallbackHandler handler, final DatabaseType type, DatabaseDescriptor secondaryDb, final DescriptorType descriptorType) throws KeyManagerException{
			super(fileName, password, handler, type, descriptorType);
			this.secondaryDb = secondaryDb;
		}
		
		public DatabaseDescriptor getSecondaryDescriptor(){
			return this.secondaryDb;
		}
		
		@Override
		public ParameterMap getDatabaseParameters(final boolean isTarget) throws KeyManagerException{
			final ParameterMap params = new ParameterMap();
			// The token library is passed as Crypto; the target password goes under SecondPassword
			// rather than TargetPassword, and the descriptor itself is attached to the map.
			params.put(Parameter.Crypto, this.getFileNameString());
			if (isTarget){
				params.put(Parameter.SecondPassword, this.getPassword());
				params.setTargetDescriptor(this);
			}
			else{
				params.put(Parameter.Password, this.getPassword());
				params.setSourceDescriptor(this);
			}
			return params;
		}
		
		@Override
		public boolean allowsAction(final CommandType action){
			boolean result = true;
			switch (action){
			case ConvertDB:
			case ChangeDBPassword:
			case ExportCert:{
				result = false;
				break;
			}

			default:{
				result = super.allowsAction(action);
			}
			}			
			return result;
		}
		
		public String getProvider() {
			return "IBMPKCS11Impl";
		}
	}
	
	/**
	 * <p>
	 * Contains information for a PKCS12 source/target database.
	 * </p>
	 *
	 */
	private static class PKCS12DatabaseDescriptorImpl extends DatabaseDescriptorImpl  implements PKCS12DatabaseDescriptor{
		private boolean isPfxFile;
		
		protected PKCS12DatabaseDescriptorImpl(final String fileName, final String password, final CallbackHandler handler, final boolean isPfx, final DescriptorType descriptorType) throws KeyManagerException{
			super(fileName, password, handler, DatabaseType.PKCS12,descriptorType);
			this.isPfxFile = isPfx;
		}
		
		public PKCS12DatabaseDescriptorImpl(final DatabaseDescriptor descriptor) throws KeyManagerException{
			// A converted descriptor is never marked as a PFX file.
			this(descriptor.getFileNameString(), descriptor.getPassword(), null, false, DescriptorType.Source);
		}

		public boolean isPfxFile() {
			return this.isPfxFile;
		}
		
		public static PKCS12DatabaseDescriptor getDescriptor(final CommandParameters params, final CallbackHandler handler)throws KeyManagerException{
			
			// The database name wins over the File parameter; File is used only when no database
			// name was given.
			final String fileName = params.isParameterPresent(Parameter.DatabaseName) ? params.getDatabaseName() : params.getFile();
			String password = null;
			if (params.isParameterPresent(Parameter.Password))
				password = params.getPassword();
			// PFX is set either by the Pfx option or by a file extension that maps to the PFX
			// type.
			final boolean isPfx = (params.isParameterPresent(Parameter.Pfx) && params.isPfx()) || deriveDatabaseType(new FileName(fileName)) == DatabaseType.PFX;
			return new PKCS12DatabaseDescriptorImpl(fileName, password, handler, isPfx, DescriptorType.Source);
		}

		public static DatabaseDescriptor getTargetDescriptor(final CommandParameters params, final CallbackHandler handler)throws KeyManagerException{
			final String fileName =  params.getTarget();
			String password = null;
			if (params.isParameterPresent(Parameter.TargetPassword))
				password = params.getTargetPassword();
			// Target descriptors are never marked as PFX files.
			return new PKCS12DatabaseDescriptorImpl(fileName, password, handler, false, DescriptorType.Target);
		}

		
		public static PKCS12DatabaseDescriptor getDescriptor(final DatabaseDescriptor descriptor) throws KeyManagerException{
			return new PKCS12DatabaseDescriptorImpl(descriptor);
		}
		
		public static PKCS12DatabaseDescriptor getSecondaryDescriptor(final CommandParameters params, final CallbackHandler handler) throws KeyManagerException{
			String password = null;
			if (params.isParameterPresent(Parameter.SecondaryDbPassword))
				password = params.getSecondaryDbPassword();

			return new PKCS12DatabaseDescriptorImpl(params.getSecondaryDb(), password, handler, false, DescriptorType.Secondary);
		}
		

	}
	
	/**
	 * <p>
	 * Contains information for a PKCS11Config source/target database.
	 * </p>
	 *
	 */
	private static class PKCS11ImplDatabaseDescriptorConfigImpl extends AbstractPKCS11ImplDatabaseDescriptor implements PKCS11ImplDatabaseDescriptorConfig{
		private String tokenLabel;
		
		public PKCS11ImplDatabaseDescriptorConfigImpl(final String fileName, final String password, final String tokenLabel, final CallbackHandler handler, DatabaseDescriptor secondaryDb, final DescriptorType descriptorType) throws KeyManagerException{
			super(fileName, password, handler, DatabaseType.PKCS11Config, secondaryDb, descriptorType);
			this.tokenLabel = tokenLabel;
		}
		
		public String getTokenLabel() {
			return this.tokenLabel;
		}
		
		public String getName(){
			return this.tokenLabel;
		}

		
		public static PKCS11ImplDatabaseDescriptorConfigImpl getDescriptor(final CommandParameters params, final CallbackHandler handler, final DescriptorType descriptorType)throws KeyManagerException{
			final String fileName =  params.getCrypto();
			final String tokenLabel = params.getTokenLabel();
			String password;
			// A failure to read the crypto password is treated as no password, so it can be asked
			// for later through the handler.
			try{
				password = params.getCryptoPassword();
			} catch(final KeyManagerException ex){
				password = null;
			}
			
			DatabaseDescriptor secondary = null;
			
			// The secondary database is built through the factory, so its type comes from the same
			// rules as a standalone secondary.
			if (params.isParameterPresent(Parameter.SecondaryDb))
				secondary = getDatabaseDescriptor(params, handler, DescriptorType.Secondary);
			
			return new PKCS11ImplDatabaseDescriptorConfigImpl(fileName, password, tokenLabel, handler, secondary, descriptorType);
		}
		

		@Override
		public ParameterMap getDatabaseParameters(final boolean isTarget) throws KeyManagerException{
			// The values put by the base class are put again here with the same keys, and the
			// token label is added.
			final ParameterMap params = super.getDatabaseParameters(isTarget);
			params.put(Parameter.TokenLabel, this.tokenLabel);
			params.put(Parameter.Crypto, this.getFileNameString());
			params.put(Parameter.TokenLabel, this.tokenLabel);
			if (isTarget){
				params.put(Parameter.SecondPassword, this.getPassword());
				params.setTargetDescriptor(this);
			}
			else{
				params.put(Parameter.Password, this.getPassword());
				params.setSourceDescriptor(this);
			}
			
			return params;
		}
		
		@Override
		public String toString(){
			return Messages.getString("Label.CryptoToken") +  " " + tokenLabel;
		}
		
		@Override
		public boolean equals(final Object o){
			// The label comparison treats two null labels as equal.
			if (super.equals(o) && o instanceof PKCS11ImplDatabaseDescriptorConfigImpl){
				final String otherLabel = ((PKCS11ImplDatabaseDescriptorConfigImpl)o).tokenLabel;
				return this.tokenLabel == null ? otherLabel == null : this.tokenLabel.equals(otherLabel);
			}
			else
				return false;
		}
		
		@Override
		public int hashCode(){
			// This reads the token label without a null check, unlike equals.
			return this.getClass().hashCode() + tokenLabel.hashCode();
		}

		@Override
		public String getProvider() {
			// Each token label gets its own provider name, for example the base name followed by a
			// hyphen and the label.
			return super.getProvider() + "-" + this.tokenLabel;
		}
	}
	
	private static class PKCS11ImplDatabaseDescriptorDirectImpl extends AbstractPKCS11ImplDatabaseDescriptor implements PKCS11ImplDatabaseDescriptorDirect{
		private int slotNumber;
		
		
		
		public PKCS11ImplDatabaseDescriptorDirectImpl(final String fileName, final String password, final int slotNumber, final CallbackHandler handler, final DatabaseDescriptor secondaryDb, final DescriptorType descriptorType) throws KeyManagerException{
			super(fileName, password, handler, DatabaseType.PKCS11Direct, secondaryDb, descriptorType);
			this.slotNumber = slotNumber;
		}
		
		public int getSlotNumber() {
			return this.slotNumber;
		}
		
		public String getName(){
			return MessageFormat.format(Messages.getString("Label.Slot"), slotNumber);
		}
		

		
		public static PKCS11ImplDatabaseDescriptorDirectImpl getDescriptor(final CommandParameters params, final CallbackHandler handler, final DescriptorType descriptorType)throws KeyManagerException{
			
			final String fileName;
			final int slotNumber;

			// An empty or blank Crypto value falls back to the configured default crypto module;
			// if that is blank too, the command fails and names the setting key.
			if (params.getCrypto().trim().equals(""))
			{
				if (KeymanSettings.Setting.DefaultCryptoModule.getString().trim().equals(""))
  				throw new KeyManagerException(ExceptionReason.NO_CRYPTO_MODULE_SPECIFIED,  KeymanSettings.Setting.DefaultCryptoModule.getPropertyKey());
				fileName =  KeymanSettings.Setting.DefaultCryptoModule.getString();
			}
			else
				fileName =  params.getCrypto();
				
				
			slotNumber = params.getRelativeSlotNumber();
			String password;
			try{
				password = params.getCryptoPassword();
			} catch(final KeyManagerException ex){
				password = null;
			}
			DatabaseDescriptor secondary = null;
			
			if (params.isParameterPresent(Parameter.SecondaryDb))
				secondary = getDatabaseDescriptor(params, handler, DescriptorType.Secondary);
			
			return new PKCS11ImplDatabaseDescriptorDirectImpl(fileName, password, slotNumber, handler, secondary, descriptorType);
		}

		
		/**
		 * Written fully here instead of adding to the base result, so the parameters carry the
		 * slot number rather than a token label.
		 */
		@Override
		public ParameterMap getDatabaseParameters(final boolean isTarget) throws KeyManagerException {
			final ParameterMap params = new ParameterMap();
			params.put(Parameter.Crypto, this.getFileNameString());
			params.put(Parameter.RelativeSlotNumber, this.slotNumber);
			if (isTarget){
				params.put(Parameter.SecondPassword, this.getPassword());
				params.setTargetDescriptor(this);
			}
			else{
				params.put(Parameter.Password, this.getPassword());
				params.setSourceDescriptor(this);
			}
			
			return params;
		}
		
		@Override
		public String toString(){
			return Messages.getString("Label.CryptoToken") + " " + slotNumber;
		}

		@Override
		public boolean equals(final Object o){
			// Two direct tokens are equal only when the library file and the slot number both
			// match.
			if (super.equals(o) && o instanceof PKCS11ImplDatabaseDescriptorDirectImpl){
				return ((PKCS11ImplDatabaseDescriptorDirectImpl)o).slotNumber == this.slotNumber;
			}
			else
				return false;
		}
		
		@Override
		public int hashCode(){
			return super.hashCode() + slotNumber;
		}
		

	}
}
