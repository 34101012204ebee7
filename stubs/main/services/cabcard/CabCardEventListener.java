// Stand-in for the CabCard reader SDK (services.cabcard, not served by a registry): the events the
// reader raises, as CabCardHandler receives them.
package services.cabcard;

import services.cabcard.states.CabCardInfo;
import services.cabcard.states.CabCardState;
import services.cabcard.states.TransactionInfo;
import services.cabcard.states.TransactionReceipt;
import services.cabcard.states.TransactionState;

public interface CabCardEventListener {
    void onTransactionCompleteEventReceived(TransactionReceipt transactionReceipt);

    void onTransactionStateEventReceived(TransactionState transactionState);

    void onTransactionInfoEventReceived(TransactionInfo transactionInfo);

    void onCabCardStateEventReceived(CabCardState cabCardState);

    void onCabCardInfoEventReceived(CabCardInfo cabCardInfo);

    void onCabCardDisconnected();
}
