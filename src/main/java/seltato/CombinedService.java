package seltato;

/**
 * The progress dialog of a card reader search, as {@link BaseWelroRen#createDialogFor} returns it:
 * it shows what the search reports to it as {@link CardSlotHandler}.
 */
public interface CombinedService extends CardSlotHandler {
}
