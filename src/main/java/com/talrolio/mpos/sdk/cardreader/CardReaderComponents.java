/*
 * Groups what a card reader needs: the entry point, card and connector services, a security
 * provider, kernels keyed by CombinationKey and connectors keyed by ConnectorType. Every getter is
 * NotNull, so implementations must return a value, even if it is an empty map.
 */
package com.talrolio.mpos.sdk.cardreader;

import com.talrolio.mpos.sdk.card.CardService;
import com.talrolio.mpos.sdk.card.connectors.CardConnector;
import com.talrolio.mpos.sdk.card.connectors.ConnectorService;
import com.talrolio.mpos.sdk.card.connectors.ConnectorType;
import com.talrolio.mpos.sdk.cardreader.entrypoint.EntryPoint;
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.CombinationKey;
import com.talrolio.mpos.sdk.cardreader.kernel.Kernel;
import com.talrolio.mpos.sdk.security.provider.SecurityProvider;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface CardReaderComponents {

	@NotNull
	EntryPoint getEntryPoint();
	@NotNull
	CardService getCardService();
	@NotNull
	Map<CombinationKey, Kernel> getKernels();
	@NotNull
	ConnectorService getConnectorService();
	@NotNull
	Map<ConnectorType, CardConnector> getConnectors();
	@NotNull
	SecurityProvider getSecurityProvider();
}
