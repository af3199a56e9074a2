package app.tasks;

import java.util.List;

import app.billing.IabHelper;
import app.billing.Inventory;
import app.callback.ConfigCallback;

/**
 * Asks the billing client what the user bought and what the given products cost.
 */
public class QueryInventoryTask extends BaseTask<Inventory> {
    private final IabHelper helper;
    private final List<String> productIds;

    public QueryInventoryTask(IabHelper helper, List<String> productIds, ConfigCallback<Inventory> callback) {
        super(callback);
        this.helper = helper;
        this.productIds = productIds;
    }

    @Override
    public Inventory call() {
        return helper.queryInventory(true, productIds);
    }
}
