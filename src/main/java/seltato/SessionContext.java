package seltato;

/** Session specific information. */
public interface SessionContext {
	/** Service settings of this session. */
	ReaderSettings getContext();
	
	/** Embedded configuration files. */
	ResourceLoader getConfig();
	
	ComponentFactory getStore();
}
