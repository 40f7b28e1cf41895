// Stand-in for the Play in-app billing helper's product details (SKU, title, description, price).
package billing.inapp.store.helper.util;

public class ProductInfo
{
	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	public ProductInfo(String sku, String title, String description, String price)
	{
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getSku()
	{
		return sku;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}
}
