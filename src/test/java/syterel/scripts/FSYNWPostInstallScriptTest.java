/*
 * Runs FSYNWPostInstallScript through IPostInstall as an installer would, with BIN_DIR and
 * PROP_DIR both set to one fresh temporary folder. bin fills that folder with an optional version
 * file and a YNWFSHelper.xml whose resume-fp-datamigration target each test chooses. install runs
 * the step, and stored then reads back ynwfpfactorysetup.properties from the same folder.
 */
package syterel.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;
import com.sterlingcommerce.woodstock.install.utils.IPostInstall;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSYNWPostInstallScriptTest {

	private static final String PROPS = "ynwfpfactorysetup.properties";

	@TempDir
	Path dir;

	// A fresh BIN_DIR, also used as PROP_DIR, with one version file (none when fileName is null) and the target's body.
	private Path bin(String fileName, String firstLine, String targetBody) throws Exception {
		// Each call gets its own folder under the JUnit-managed dir, so one test can build several
		// bins without their files clashing.
		Path bin = Files.createTempDirectory(dir, "bin");
		if (fileName != null) {
			Files.writeString(bin.resolve(fileName), firstLine + "\n");
		}
		Files.writeString(bin.resolve("YNWFSHelper.xml"),
				"<project><target name=\"resume-fp-datamigration\">" + targetBody + "</target></project>");
		return bin;
	}

	// Calls the class as the installer does and returns what it stored.
	private Properties install(Path bin) throws Exception {
		Properties siEnvProps = new Properties();
		siEnvProps.setProperty("BIN_DIR", bin.toString());
		siEnvProps.setProperty("PROP_DIR", bin.toString());
		IPostInstall postInstall = new FSYNWPostInstallScript();
		postInstall.doPostInstallTasks(siEnvProps, null);
		// FileReader throws FileNotFoundException when the step wrote no properties file, so
		// install returns only after a write.
		return stored(bin);
	}

	private Properties stored(Path bin) throws Exception {
		Properties stored = new Properties();
		try (Reader reader = new FileReader(bin.resolve(PROPS).toFile())) {
			stored.load(reader);
		}
		return stored;
	}

	@Test
	void recordsVersionKeepingOtherKeysOrFallsBackToPcaFile() throws Exception {
		Path bin = bin("WMS_version.txt", "9.1 HF12 Build 345", "");
		// The pre-seeded key checks that the step merges into an existing file instead of
		// replacing it.
		Files.writeString(bin.resolve(PROPS), "OTHER_KEY=kept\n");
		Properties stored = install(bin);
		assertEquals("12", stored.getProperty("FP_NUMBER"));
		assertEquals("345", stored.getProperty("FP_BUILD"));
		assertEquals("kept", stored.getProperty("OTHER_KEY"));

		stored = install(bin("pcaynwversion.txt", "9.1.0.0", ""));
		assertEquals("0", stored.getProperty("FP_NUMBER"));
		assertEquals("0", stored.getProperty("FP_BUILD"));
	}

	@Test
	void readsNumbersFromTheLineAsWritten() throws Exception {
		// Spaces around the line must not change the result, and HF with no digits gives an empty
		// FP_NUMBER while the build is still read, so 9.1 HF Build 7 gives "" and 7.
		String[][] cases = { { "  9.1 HF12 Build 345", "12", "345" }, { "9.1 HF12 Build 345  ", "12", "345" },
				{ "9.1 HF Build 7", "", "7" } };
		for (String[] c : cases) {
			Properties stored = install(bin("WMS_version.txt", c[0], ""));
			assertEquals(c[1], stored.getProperty("FP_NUMBER"), c[0]);
			assertEquals(c[2], stored.getProperty("FP_BUILD"), c[0]);
		}
	}

	@Test
	void refusesInstallWithoutValidVersion() throws Exception {
		// A non-9.1 line, an empty first line and no version file at all must each be refused
		// before anything is written.
		Path[] bins = { bin("WMS_version.txt", "8.5 HF12 Build 345", ""), bin("WMS_version.txt", "", ""),
				bin(null, null, "") };
		for (Path bin : bins) {
			assertThrows(ServiceInstallException.class, () -> install(bin));
			assertFalse(Files.exists(bin.resolve(PROPS)), bin.toString());
		}
	}

	@Test
	void runsDataMigrationTargetWithUserProps() throws Exception {
		Path out = dir.resolve("out.txt");
		// The echo writes ${FORCE_DELETE_RESTART_FILES} into out, so reading back true shows the
		// step passes that user property to the target.
		install(bin("WMS_version.txt", "9.1 HF12 Build 345",
				"<echo file=\"" + out + "\" message=\"${FORCE_DELETE_RESTART_FILES}\"/>"));
		assertEquals("true", Files.readString(out).trim());

		Path failing = bin("WMS_version.txt", "9.1 HF12 Build 345", "<fail message=\"migration failed\"/>");
		ServiceInstallException e = assertThrows(ServiceInstallException.class, () -> install(failing));
		assertEquals("FP Factory Setup threw an exception.", e.getMessage());
		// The file exists even though the target failed, so the version is recorded before the
		// migration runs or whatever its outcome.
		assertTrue(Files.exists(failing.resolve(PROPS)));
	}
}
