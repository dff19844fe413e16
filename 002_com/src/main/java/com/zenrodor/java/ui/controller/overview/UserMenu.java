/*
 * Drives a side menu loaded from FXML that the entry with id "hide" folds to a narrow strip or
 * unfolds to full width. hideMenu starts the staggered item animations, the width animation in
 * scale and the delayed swap of the hide button image. It then ignores further toggles until
 * decreaseAnimationCount has brought animationCount back to zero. elementClicked moves the
 * highlight between entries and passes the clicked id to the OverviewController.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.CollapsableMenu;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class UserMenu extends VBox
{
	@FXML
	VBox menuRoot;
	
	@FXML
	ScrollPane menuScrollPane;

	@FXML
	AnchorPane hideButton;
	
	private String fxmlpath = "/views/overview/menu/userMenu.fxml";
	/**
	 * Number of item animations still pending; hideMenu does nothing while it is above zero.
	 */
	private AtomicInteger animationCount = new AtomicInteger(0);
	private OverviewController parent;
	private UserMenuElement oldselection, newselection;
	
	/**
	 * hideMenu flips this only after starting the animations, so code before the flip sees the
	 * state being left and later timers see the new one.
	 */
	boolean collapsed = false;

	private int menuItemDelay;
	
	public UserMenu(OverviewController overviewController) 
	{
		UiResources.loadFxml(fxmlpath, this);
		
		parent = overviewController;
	}
	
	public boolean isCollapsed()
	{
		return collapsed;
	}
	
	/*
	 * Get the number of entries inside the menu, counting the elements inside groups too, plus one.
	 */
	
	public int getAnimationCount()
	{	
		Node tmp;
		int count = 0;
		
		// Each top-level child counts once, group elements count too, and one is added at the end:
		// two elements and a group of three give 2 + 1 + 3 + 1 = 7.
		for (Iterator<Node> iterator = menuRoot.getChildren().iterator(); iterator.hasNext();) 
		{
			tmp = iterator.next();
			
			if(! (tmp instanceof UserMenuElement))
			{
				// Any top-level child that is not a UserMenuElement is treated as a UserMenuGroup.
				UserMenuGroup group = (UserMenuGroup) tmp;
				
				for (Iterator<Node> iteratorGroup = group.getChildren().iterator(); iteratorGroup.hasNext();) 
				{
					tmp = iteratorGroup.next();
					
					if(tmp instanceof UserMenuElement)
					{
						count++;
					}
				}
			}
			
			count++;
		}
		
		count++;
		
		return count;
	}
	
	public void decreaseAnimationCount()
	{
		animationCount.decrementAndGet();
	}
	
	/*
	 * Collapses or expands the menu and toggles the collapsed flag, unless an animation is still running.
	 */
			
	public void hideMenu() 
	{
		if(animationCount.get() == 0)
		{
			animationCount.set(getAnimationCount());
			// Delays grow 30 ms per top-level child plus 30 ms per group element, so an element, a
			// group of three and an element appear after 30, 60 and 180 ms.
			menuItemDelay = 30;
			CollapsableMenu tmp;
			
			for (Iterator<Node> iterator = menuRoot.getChildren().iterator(); iterator.hasNext();) 
			{
				Node node = iterator.next();
				
				if(node instanceof CollapsableMenu)
				{
					tmp = (CollapsableMenu) node;
						
					if(collapsed)
					{
						showMenuDelayed(node);
					}
					else
					{
						tmp.collapseElement();
					}
				}
				
				if(node instanceof UserMenuGroup)
				{
					menuItemDelay += ((UserMenuGroup) node).getElements() * 30;
				}
				menuItemDelay += 30;
			}
			
			if(collapsed)
			{
				((UserMenuElement) hideButton.getChildren().get(0)).showElement();
			}
			else
			{
				((UserMenuElement) hideButton.getChildren().get(0)).collapseElement();
			}
				
			//scale the menu
			scale(500);
			
			// The scale timer reads this flag on each tick, so it already sees the new value and
			// widens the menu when expanding.
			collapsed = !collapsed;
			
			delayHideButton();
		}
	}
	
	public void showMenuDelayed(Node node)
	{
		Timeline timeline = new Timeline();
		KeyFrame keyFrame = new KeyFrame(Duration.millis(menuItemDelay), new KeyValue[0]);
		timeline.getKeyFrames().add(keyFrame);
		timeline.play();
		timeline.setOnFinished(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				((CollapsableMenu) node).showElement();
			}
		});
	}
	
	public void delayHideButton()
	{
		Timeline timeline = new Timeline();
		KeyFrame keyFrame;
		
		if(collapsed == false)
		{
			// After expanding, the image changes 100 ms after the last entry is scheduled to
			// appear.
			keyFrame = new KeyFrame(Duration.millis(menuItemDelay + 100), new KeyValue[0]);
		}
		else
		{
			keyFrame = new KeyFrame(Duration.millis(250), new KeyValue[0]);
		}
		
		timeline.getKeyFrames().add(keyFrame);
		timeline.play();
		timeline.setOnFinished(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				changeHideImage();
			}
		});
		
	}
	
	public void changeHideImage()
	{
		((UserMenuElement) hideButton.getChildren().get(0)).changeHideButton();
	}
	
	/*
	 * Animates the width of the menu between its collapsed and expanded size.
	 */
	
	public void scale(double duration)
	{	
		if (collapsed)
		{
			// The width is reset first so each run covers the same span: 500 / 4 = 125 ticks of
			// 1.6 pixels move it 200 pixels, from 50 to 250 or back.
			menuRoot.setPrefWidth(50);
			menuScrollPane.setPrefWidth(50);
		}
		else
		{
			menuRoot.setPrefWidth(250);
			menuScrollPane.setPrefWidth(250);
		}
		
		Timeline timeline = new Timeline();
		timeline.setCycleCount((int)duration / 4);
		
		KeyFrame keyFrame = new KeyFrame(Duration.millis(4), new EventHandler<ActionEvent>()
		{
			public void handle(ActionEvent ev)
			{
				if (!collapsed)
				{
					menuRoot.setPrefWidth(menuRoot.getPrefWidth() + 1.6);
					menuScrollPane.setPrefWidth(menuScrollPane.getPrefWidth() + 1.6);
				}
				else
				{
					menuRoot.setPrefWidth(menuRoot.getPrefWidth() - 1.6);
					menuScrollPane.setPrefWidth(menuScrollPane.getPrefWidth() - 1.6);
				}
			}
		}, new KeyValue[0]);
		
		timeline.getKeyFrames().add(keyFrame);
		timeline.play();
	}
	
	public void elementClicked(final UserMenuElement element)
	{	
		if(element.getStringID().equals("hide"))
		{
			hideMenu();
			return;
		}
		// the first entry of the menu does not react to clicks
		if (menuRoot.getChildren().get(0) != element)
		{
			// The referral entry only notifies the parent and leaves the highlight where it is.
			if(!element.getStringID().equals("referral"))
			{
				if(newselection == null)
				{
					// On the first selection old and new are the same element; because the old one
					// is cleared before the new one is set, it ends up highlighted, as does an
					// entry clicked twice.
					this.oldselection = element;
				}
				else
				{
					this.oldselection = newselection;
				}
				
				newselection = element;
				
				oldselection.elementRectangle.setVisible(false);
				newselection.elementRectangle.setVisible(true);
				
				oldselection.separatorRect.getStyleClass().remove("separatorActive");
				newselection.separatorRect.getStyleClass().add("separatorActive");
				
				oldselection.getStyleClass().remove("activeElement");
				newselection.getStyleClass().add("activeElement");
			}
			
			parent.menuClicked(element.getStringID());
		}
	}
}
