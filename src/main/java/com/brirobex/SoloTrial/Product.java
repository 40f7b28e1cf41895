package com.brirobex.SoloTrial;

/** One upgrade of the feature list: its unlock bit, name, description and price in GetJar gold. */
public class Product
{
	public final int id;
	public final String name;
	public final String description;
	public int price;

	public Product(int id, String name, String description, int price)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
	}
}
