/*
 * Builds the command that sends a context to the target form's "receiveMessage" handler through a
 * CustomEventDispatcher. When the target is this view's parent page, the command is marked for the
 * parent.
 */
package kd.epm.epbs.business.spi.inet;

import kd.bos.form.IFormView;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.dispatcher.CustomEventDispatcher;

public interface InetPluginProviderService<T, K> extends IPluginProviderService<T, K> {

	@Override
	default CommandParam createCommandParam(String targetFormId, IContext<T> context) {
		CommandParam commandParam = new CommandParam(this.getView().getEntityId(), targetFormId, "receiveMessage",
				new Object[] { context });
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		// The parent view is looked up by the parent page id. When it is null or is a different
		// form, the command goes to the target without the parent flag.
		if (parentView != null && parentView.getEntityId().equals(targetFormId)) {
			commandParam.setIsInvokeParent();
		}
		commandParam.setDispatcher(new CustomEventDispatcher());
		return commandParam;
	}

}
