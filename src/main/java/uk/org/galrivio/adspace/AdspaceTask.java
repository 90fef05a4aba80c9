/*
 * Runnable that carries one of two jobs for an AdspaceExchangeManager, chosen by kind. Kind 0
 * resolves the first wrapped ad into creatives and asks for a refill when few are left; any other
 * value calls refresh.
 */
package uk.org.galrivio.adspace;

import uk.org.galrivio.log.Log2;

/**
 * Runs one step of the ad exchange manager: unwrapping an ad, or a refresh.
 */
public final class AdspaceTask implements Runnable {
    public final AdspaceExchangeManager manager;
    public final int kind;

    public AdspaceTask(AdspaceExchangeManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AdspaceExchangeManager manager = this.manager;
                Log2.setTag("AdspaceExchangeManager").verbose("unwrapAds: unwrapping ads");
                // Holding manager.lock while reading, unwrapping and removing the head of
                // wrappedAds keeps two tasks from resolving the same ad; an empty list only
                // triggers a refill.
                synchronized (manager.lock) {
                    if (manager.wrappedAds.isEmpty()) {
                        manager.refill(false);
                        return;
                    }

                    Creative unwrap = (Creative) manager.wrappedAds.get(0);
                    Log2.setTag("AdspaceExchangeManager").verbose("unwrapAds: resolving %s", unwrap.title);
                    manager.creatives.addAll(manager.unwrap(unwrap.unwrapUrl, unwrap));
                    manager.wrappedAds.remove(0);
                }

                // This count is read outside the lock. When two or fewer wrapped ads remain, for
                // example 3 before this run leaves 2, a refill is requested before the list runs
                // dry.
                int remaining = manager.wrappedAds.size();
                if (remaining <= 2)
                    manager.refill(false);
                break;
            }
            default:
                manager.refresh();
                break;
        }
    }
}
