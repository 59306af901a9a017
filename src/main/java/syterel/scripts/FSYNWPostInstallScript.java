/*
 * Reads a version line from a text file in the bin directory, pulls hotfix and build numbers out
 * of it, and merges them into a properties file in the properties directory. It then runs a target
 * of an Ant build file from the bin directory through AntDeployer. doPostInstallTasks drives every
 * step in a fixed order, and each step reports failure as a ServiceInstallException. Any exception
 * thrown before the Ant call stops the run, so the Ant target only runs after the properties file
 * has been written.
 */
package syterel.scripts;

import com.sterlingcommerce.woodstock.install.deployer.AntDeployer;
import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;
import com.sterlingcommerce.woodstock.install.utils.IPostInstall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class FSYNWPostInstallScript implements IPostInstall {

	/**
	 * Markers searched for in the version line; the digits directly after each one become the
	 * stored value, so the trailing space in the build marker means digits must follow "Build "
	 * exactly.
	 */
	private static final String HF_PATTERN = "HF";
	private static final String BUILD_PATTERN = "Build ";
	/**
	 * Keys read from the environment properties passed to doPostInstallTasks.
	 */
	private static final String BIN_DIR = "BIN_DIR";
	private static final String PROP_DIR = "PROP_DIR";
	private static final String ANT_SCRIPT_NAME = "YNWFSHelper.xml";
	private static final String VERSION_TXT_FILE = "WMS_version.txt";
	private static final String ANT_SCRIPT_TARGET_NAME = "resume-fp-datamigration";
	private static final String HF_FACTORYSETUP_PROPERTIES = "ynwfpfactorysetup.properties";
	private static final String PCA_YNW_VERSION = "pcaynwversion.txt";
	/**
	 * Property keys under which the parsed hotfix and build numbers are written; unlike the other
	 * names these are mutable instance fields.
	 */
	private String CURR_HF = "FP_NUMBER";
	private String CURR_HF_BUILD = "FP_BUILD";

/**
   * Executes the post install steps required for FSYNW installation. 
   * 
   * This method execute steps to start external task to finish installation.
   *  
   * @param siEnvProps
   * @param patchScriptDir
   * @throws ServiceInstallException if an error occurs
   */
    public void doPostInstallTasks(Properties siEnvProps, String patchScriptDir) throws ServiceInstallException {

    	// If BIN_DIR or PROP_DIR is absent, getProperty returns null and the File constructor
    	// throws NullPointerException rather than a ServiceInstallException.
    	File binDir = new File(siEnvProps.getProperty(BIN_DIR));
    	System.out.println("Inside post Install Tasks");
    	// The version must be read and persisted before the Ant step, because a bad or missing
    	// version file aborts the install before anything external runs.
    	String versionInfo = readVersionFile(binDir);
    	File propDir = new File(siEnvProps.getProperty(PROP_DIR));
    	persistVersionInfo(versionInfo, propDir);
    	logStartMessage(binDir);
    	callExternalDatamigrationTask(binDir);
    	logEndMessage();
	  }
    
    private String readVersionFile(File binDir) throws ServiceInstallException {
		System.out.println("Reading file:" + binDir + File.separator
				+ VERSION_TXT_FILE);
		File versionFile = new File(binDir.getPath() + File.separator
				+ VERSION_TXT_FILE);
		// Falls back to the second version file name when the first is missing or is a directory;
		// if neither exists, FileReader throws and the catch below reports it.
		if (!versionFile.exists() || versionFile.isDirectory()) {
			versionFile = new File(binDir.getPath() + File.separator
					+ PCA_YNW_VERSION);
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(versionFile));
			// Only the first line is used; the rest of the file is ignored.
			String line = reader.readLine();
			System.out.println("Found following version infomation:" + line);
			if (line != null && line.trim().length() != 0) {
				
				// The line is accepted if "9.1" appears anywhere in it, not only as a whole
				// version field.
				if (line.contains("9.1") == false) {
					throw new ServiceInstallException(" WMS PCA was not installed Properly"
							+ versionFile);
				}
				return line;
			} else {
				throw new ServiceInstallException("Found empty version text file:"
						+ versionFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceInstallException(" Error reading version text file:"
					+ versionFile, e);
		} finally {
			// Errors while closing are ignored so they cannot hide the result or exception from
			// the try block.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
	}
    
    private void callExternalDatamigrationTask(File binDir) throws ServiceInstallException {

		System.out.println("Calling ant file: " + ANT_SCRIPT_NAME
				+ " in directroy " + binDir);
		
		File buildFile = new File(binDir.getPath() + File.separator
				+ ANT_SCRIPT_NAME);
		try {
			// These user properties are handed to AntDeployer: ant.file holds the absolute path of
			// the build file, and FORCE_DELETE_RESTART_FILES is set to true.
			Map<String, String> userPropMap = new HashMap<String, String>();
			userPropMap.put("ant.file", buildFile.getAbsolutePath());
			userPropMap.put("FORCE_DELETE_RESTART_FILES", "true");
			
			AntDeployer antDeployer = new AntDeployer();			
			antDeployer.setTargetName(ANT_SCRIPT_TARGET_NAME);
			antDeployer.setUserProps(userPropMap);
			antDeployer.deploy(buildFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceInstallException("FP Factory Setup threw an exception.", e);
		}
	}

	private void logStartMessage(File binDir) {
		System.out.println();
    	System.out.println("** FP FILE-SYSTEM INSTALLATION COMPLETED. " +
    			"STARTING FP FACTORYSETUP INSTALL NOW *****");
    	System.out.println("*");
    	System.out.println("* If installation fails beyond this point,");
    	System.out.println("* you can restart it from the external ant script,");
    	System.out.println("* " + ANT_SCRIPT_NAME  + " in the directory " + binDir);
    	System.out.println("* without running the InstallService again.");
    	System.out.println("*");
    	System.out.println("************************************************************************************");
    	System.out.println();
    }
    
    private void logEndMessage() {
    	System.out.println();
    	System.out.println("******************* FP FACTORYSETUP INSTALLATION COMPLETED ******************");
    	System.out.println();
    }
    
    
    private void persistVersionInfo(String versionInfo, File propDir) throws ServiceInstallException {

		System.out.println("Version info:" + versionInfo);
		Properties hfFactorySetupProps = new Properties();
		// Existing values are loaded first, so unrelated keys in the file survive the rewrite and
		// only the two version keys change.
		loadHFFactorysetupProps(propDir, hfFactorySetupProps);
		System.out.println("FP factory setup property file:"
				+ hfFactorySetupProps);
		// Example: for "X HF12 Build 345", the hotfix digits stop at the space, giving "12"; the
		// build digits run to the end, giving -1, which is then replaced by the length, so the
		// value is "345". A marker with no digits after it, such as "HFx", yields an empty string
		// rather than "0".
		String currentHF = "0";
		if (versionInfo.indexOf(HF_PATTERN) > -1) {
			int nonNumberIndex = getNextNonNumberIndex(versionInfo,
					versionInfo.indexOf(HF_PATTERN) + HF_PATTERN.length());
			// digits run to the end of the line
			if (nonNumberIndex < 0) {
				nonNumberIndex = versionInfo.length();
			}
			currentHF = versionInfo.substring(versionInfo.indexOf(HF_PATTERN)
					+ HF_PATTERN.length(), nonNumberIndex);
		}
		// Replaces any value loaded from the existing file.
		hfFactorySetupProps.setProperty(CURR_HF, currentHF);
		String currentHFBuild = "0";
		if (versionInfo.indexOf(BUILD_PATTERN) > -1) {
			int nonNumberIndex = getNextNonNumberIndex(versionInfo,
					versionInfo.indexOf(BUILD_PATTERN) + BUILD_PATTERN.length());
			// digits run to the end of the line
			if (nonNumberIndex < 0) {
				nonNumberIndex = versionInfo.length();
			}
			currentHFBuild = versionInfo.substring(versionInfo
					.indexOf(BUILD_PATTERN) + BUILD_PATTERN.length(), nonNumberIndex);
		}
		hfFactorySetupProps.setProperty(CURR_HF_BUILD, currentHFBuild);
		storeHFFactorysetupProps(propDir, hfFactorySetupProps);
	}

	// Index of the first non-digit from startIndex on, or -1 if there is none
	private int getNextNonNumberIndex(String text, int startIndex) {
		int nonNumberIndex = -1;
		// A start at or past the end returns -1, which callers treat as the end of the string, so
		// the substring is empty.
		if (startIndex < 0 || startIndex >= text.length()) {
			return nonNumberIndex;
		}
		// Each character is tested on its own as a one-character string against a single-digit
		// pattern.
		Pattern pattern = Pattern.compile("[\\d]");
		for (int j = startIndex; j < text.length(); j++) {
			if (!pattern.matcher(String.valueOf(text.charAt(j))).matches()) {
				nonNumberIndex = j;
				break;
			}
		}
		return nonNumberIndex;
	}    
    
	private void loadHFFactorysetupProps(File propDir, Properties hfFactorySetupProps) throws ServiceInstallException {

		FileInputStream hfPropStream = null;
		try {
			File hfFactoryPropFile = new File(propDir.getPath()
					+ File.separator + HF_FACTORYSETUP_PROPERTIES);
			// A missing file leaves the properties empty without error; only an I/O failure while
			// reading aborts.
			if (hfFactoryPropFile.exists() && !hfFactoryPropFile.isDirectory()) {
				System.out.println("Reading FP Factory setup file: "
						+ hfFactoryPropFile);
				hfPropStream = new FileInputStream(hfFactoryPropFile);
				hfFactorySetupProps.load(hfPropStream);
			} else {
				System.out
						.println("Did not find an existing FP factory setup properties file:"
								+ HF_FACTORYSETUP_PROPERTIES);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceInstallException(e);
		} finally {
			try {
				if (hfPropStream != null) {
					hfPropStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void storeHFFactorysetupProps(File propDir, Properties hfFactorySetupProps) throws ServiceInstallException {


		File hfFactorysetupFile = new File(propDir.getPath() + File.separator
				+ HF_FACTORYSETUP_PROPERTIES);
		FileOutputStream out = null;
		System.out.println("Persisting the properties in FP factory setup file: " + hfFactorysetupFile);
		System.out.println("Properties to be persisted: " + hfFactorySetupProps);
		try {
		    // Rewrites the whole file from the merged properties. store with a null comment still
		    // writes a timestamp comment line, and the original key order and comments in the file
		    // are not kept.
		    out = new FileOutputStream(hfFactorysetupFile);
		    hfFactorySetupProps.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceInstallException(
					"Error persisting properties into "
							+ HF_FACTORYSETUP_PROPERTIES, e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
