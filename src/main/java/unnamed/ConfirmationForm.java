/*
 * Shows a yes/no confirmation: a text prompt plus an exclusive two-option choice, where each
 * option is paired with an Event and a Displayable that callers read back through the getters.
 */
package unnamed;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.JBMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ConfirmationForm extends Form
{
	private Displayable yesDisplayable,
			    		noDisplayable;
	private Event yesEvent, noEvent;
	private ChoiceGroup choices;
	
	public ConfirmationForm(Event yesEvent, Event noEvent, 
			Displayable yesDisplayable, Displayable noDisplayable,
			String text)
	{
		super("Confirmation");
		
		this.yesDisplayable = yesDisplayable;
		this.noDisplayable = noDisplayable;
		this.yesEvent = yesEvent;
		this.noEvent = noEvent;
		
		choices = new ChoiceGroup(null, Choice.EXCLUSIVE);
		choices.append("yes", null);
		choices.append("No", null);
		
		append(text);
		append(choices);
		
		// Preselects index 1, the "No" option, so the negative answer is the default.
		choices.setSelectedIndex(1, true);
		
		addCommand(JBMidlet.CMD_SELECT);
	}
	
	public final Displayable getChosenDisplayable()
	{
		// Index 0 is the yes option; any other selection falls through to the no target.
		if (choices.getSelectedIndex() == 0)
			return yesDisplayable;
		else
			return noDisplayable;
	}
	
	public final Event getChosenEvent()
	{
		if (choices.getSelectedIndex() == 0)
			return yesEvent;
		else
			return noEvent;
	}
}
