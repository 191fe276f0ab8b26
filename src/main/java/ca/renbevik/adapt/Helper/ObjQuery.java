/*
 * Query helpers in the style of LINQ that walk a collection or array in iteration order and test
 * each element with a caller-supplied IPredicate. where collects every match into a new list,
 * while firstOrDefault, findIndex and any stop at the first match.
 */
package ca.renbevik.adapt.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ObjQuery
{
	/**
	 * The input is not changed, and an empty input or no match yields an empty list, never null.
	 */
	static public <TItem> Collection<TItem> where(Collection<TItem> collection, IPredicate<TItem> predicate)
	{
		List<TItem> result = new ArrayList<TItem>();
		for (TItem element : collection)
		{
			if (predicate.predicate(element))
			{
				result.add(element);
			}
		}

		return result;
	}

	/**
	 * Returns null when nothing matches, which cannot be told apart from a matching null element.
	 */
	static public <TItem> TItem firstOrDefault(Collection<TItem> collection, IPredicate<TItem> predicate)
	{
		for (TItem element : collection)
		{
			if (predicate.predicate(element))
			{
				return element;
			}
		}

		return null;
	}

	static public <TItem> TItem firstOrDefault(TItem[] collection, IPredicate<TItem> predicate)
	{
		for (TItem element : collection)
		{
			if (predicate.predicate(element))
			{
				return element;
			}
		}

		return null;
	}

	/**
	 * The index counts elements in iteration order; for [a, b, c] where only c matches, the result
	 * is 2, and -1 means nothing matched.
	 */
	static public <TItem> int findIndex(Collection<TItem> collection, IPredicate<TItem> predicate)
	{
		int index = 0;
		for (TItem element : collection)
		{
			if (predicate.predicate(element))
			{
				return index;
			}

			index++;
		}

		return -1;
	}

	static public <TItem> int findIndex(TItem[] collection, IPredicate<TItem> predicate)
	{
		int index = 0;
		for (TItem element : collection)
		{
			if (predicate.predicate(element))
			{
				return index;
			}

			index++;
		}

		return -1;
	}

	/**
	 * Stops at the first match; an empty input gives false.
	 */
	static public <TItem> boolean any(Collection<TItem> collection, IPredicate<TItem> predicate)
	{
		for (TItem element : collection)
		{
			if (predicate.predicate(element))
			{
				return true;
			}
		}

		return false;
	}

	static public <TItem> boolean any(TItem[] collection, IPredicate<TItem> predicate)
	{
		for (TItem element : collection)
		{
			if (predicate.predicate(element))
			{
				return true;
			}
		}

		return false;
	}
	
   // <--------------------------------------------------------------------------->
   /*****
    * Interface for predicate wrapper object
    */
   public interface IPredicate<TItem>
   {
	   /**
	    * Returns true to select the item.
	    */
	   boolean predicate(TItem item);
   }
}
