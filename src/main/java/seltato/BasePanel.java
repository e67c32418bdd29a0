/*
 * Abstract Swing panel base that passes navigation, dialogs and window lookup to an AuthWindowBase
 * set through setProcessManager. Panels hold an optional parent panel resolved by name, a numeric
 * page id and a title, and offer empty hooks for subclasses. setProcessManager has to be called
 * before any method that uses the manager.
 */
package seltato;

import java.awt.Window;

import javax.swing.JPanel;

public abstract class BasePanel extends JPanel {

	private BasePanel parentPanel;
	/**
	 * Stays -1 until setPageId is called.
	 */
	private int pageId = -1;
	private AuthWindowBase processManager;
	private String title;

	public BasePanel() {

		// A null layout means subclasses place every child with setBounds.
		this.setLayout(null);
	}

	public Window getWindow() {
		// getProcessManager can return null, which makes this throw a NullPointerException.
		AuthWindowBase aw = this.getProcessManager();
		return aw.getWindow();
	}

	public BasePanel findPanel(String target) {
		return this.getProcessManager().createPanel( target);
	}

	public BasePanel getParentPanel() {
		return this.parentPanel;
	}

	public void setParentByName(String parentid) {
		if (null != parentid) {
			// Resolves the name through the manager's createPanel, so the parent is whatever panel
			// that call returns.
			parentPanel = this.findPanel(parentid);
		} else {
			parentPanel = null;
		}
	}

	public void showPanel(String panelName) {
		AuthWindowBase pm = this.getProcessManager();
		pm.showPanel(panelName);
	}

	public void showDialog(String title, String caption, String text) {
		AuthWindowBase pm = this.getProcessManager();
		pm.showInfo(title, caption, text);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void onActivate() {
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void onDeactivate() {
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int numeric) {
		pageId = numeric;
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void onPageChanged(int newPageId) {
	}

	public void setProcessManager(AuthWindowBase pm) {
		this.processManager = pm;
	}

	/**
	 * Logs a message if no process manager has been set.
	 */
	public AuthWindowBase getProcessManager() {
		// Only logs; the null is still returned to the caller.
		if (null == this.processManager) {
			Logger.logInfo("ProcMgr not initialized");
		}
		return this.processManager;
	}

	public void setTitle(String mainTitle) {
		this.title = mainTitle;
	}

	public String getTitle() {
		return this.title;
	}
}
