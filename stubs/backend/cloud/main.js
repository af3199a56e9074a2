// Stand-in for the product's own cloud code, which cannot be had: a small replacement written from the app's calls.
// Receipt rows are stored only by tests with the master key; the test seeding creates the Receipt schema with
// empty class-level permissions (no public access), so every query here uses useMasterKey.

const isFree = (productID) => String(productID).toLowerCase().includes('free'); // as the app's PackStatus.isFree
const nonEmpty = (s) => typeof s === 'string' && s.length > 0;

async function findOne(className, key, value) {
  const row = await new Parse.Query(className).equalTo(key, value).first({ useMasterKey: true });
  if (!row) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `no ${className} for ${value}`);
  return row;
}

// Answers the pack's downloadPack file: free packs always, paid ones only with a stored matching receipt.
Parse.Cloud.define('VerifyReceipt', async (req) => {
  const { productID, data, signature } = req.params;
  if (!nonEmpty(productID)) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'productID missing');
  const pack = await findOne('DownloadPackAndroid', 'productID', productID);
  if (!isFree(productID)) {
    const receipt = nonEmpty(data) && nonEmpty(signature) && await new Parse.Query('Receipt')
      .equalTo('productID', productID).equalTo('data', data).equalTo('signature', signature)
      .first({ useMasterKey: true });
    if (!receipt) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'receipt not verified');
  }
  return { downloadPack: pack.get('downloadPack') };
});

// Answers the Pack row whose productIDGoogle is the given product id.
Parse.Cloud.define('UpdateLimitedTime', async (req) => {
  if (!nonEmpty(req.params.productID)) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'productID missing');
  return findOne('Pack', 'productIDGoogle', req.params.productID);
});
