/*
 * At startup, installs the command and launch listeners, initializes shared data, attaches history
 * observers and registers the output transformer.
 */
package galvotec;

import galvotec.base.GeneralData;
import galvotec.history.OutpHistoryGenerator;

import org.eclipse.ui.IStartup;

public class StartUp implements IStartup{
	@Override
	public void earlyStartup() {
		GalvoTec.addMenuExecutionListener();
		GeneralData.init();
		GalvoTec.recorderInit();
		GalvoTec.addTransformer(OutpHistoryGenerator.getInstance());
	}
}
