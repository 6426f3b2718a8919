package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Storage of the subscriptions offered by the feed.
 */
public interface SubscriptionDao {

    public void saveSubscriptionToDB(Subscription subscription);

    public Subscription getSubscriptionWithSKU(String SKU);

    public Subscription getSubscriptionWithOrderNumber(int order);

    public List<Subscription> getAllSubscriptions();
}
