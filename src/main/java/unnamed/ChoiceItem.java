/*
 * Labeled item whose shown value is one of a fixed list of strings; select steps to the next
 * choice, wrapping to the first, and keeps text in step with selectedIndex.
 */
package unnamed;

public class ChoiceItem extends LabeledItem
{
	protected int selectedIndex = 0;
	public String[] choices;

	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public ChoiceItem(String title, String[] choices, int selectedIndex)
	{
		super(title);

		// An index outside choices throws here, before any field is set.
		this.text = choices[selectedIndex];
		this.choices = choices;
		this.selectedIndex = selectedIndex;
	}

	public final void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
		this.text = this.choices[selectedIndex];
	}

	public void select()
	{
		this.selectedIndex += 1;

		if (this.selectedIndex >= this.choices.length)
		{
			this.selectedIndex = 0;
		}

		this.text = this.choices[this.selectedIndex];

		invalidate();
	}
}
