// Stand-in for the installer's interface of a post-install step, with the one method it calls.
package com.sterlingcommerce.woodstock.install.utils;

import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;

import java.util.Properties;

public interface IPostInstall {

	void doPostInstallTasks(Properties siEnvProps, String patchScriptDir) throws ServiceInstallException;
}
