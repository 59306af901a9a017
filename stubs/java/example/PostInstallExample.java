// Example start: does the installer's part for FSYNWPostInstallScript and no more.
package example;

import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;
import com.sterlingcommerce.woodstock.install.utils.IPostInstall;

import java.util.Properties;

import syterel.scripts.FSYNWPostInstallScript;

public class PostInstallExample {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: PostInstallExample BIN_DIR PROP_DIR [PATCH_SCRIPT_DIR]");
			System.exit(2);
		}
		Properties siEnvProps = new Properties();
		siEnvProps.setProperty("BIN_DIR", args[0]);
		siEnvProps.setProperty("PROP_DIR", args[1]);
		IPostInstall postInstall = new FSYNWPostInstallScript();
		try {
			postInstall.doPostInstallTasks(siEnvProps, args.length > 2 ? args[2] : null);
		} catch (ServiceInstallException e) {
			System.out.println("Post-install failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
