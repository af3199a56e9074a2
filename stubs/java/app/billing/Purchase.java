// Stand-in for the Play billing client's purchase (see IabHelper): the receipt data and its signature.
package app.billing;

public class Purchase {
    private final String productId;
    private final String data;
    private final String signature;

    public Purchase(String productId, String data, String signature) {
        this.productId = productId;
        this.data = data;
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }
}
