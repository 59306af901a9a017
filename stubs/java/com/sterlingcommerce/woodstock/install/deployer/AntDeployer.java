// Stand-in for the installer's Ant deployer: runs one target of an Ant build file through Apache Ant.
package com.sterlingcommerce.woodstock.install.deployer;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AntDeployer {

	private String targetName;
	private Map<String, String> userProps = new HashMap<String, String>();

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public void setUserProps(Map<String, String> userProps) {
		this.userProps = userProps;
	}

	// Throws Ant's BuildException when the build file or the target fails.
	public void deploy(String buildFilePath) {
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		for (Map.Entry<String, String> prop : userProps.entrySet()) {
			project.setUserProperty(prop.getKey(), prop.getValue());
		}
		project.init();
		ProjectHelper.configureProject(project, new File(buildFilePath));
		project.executeTarget(targetName);
	}
}
