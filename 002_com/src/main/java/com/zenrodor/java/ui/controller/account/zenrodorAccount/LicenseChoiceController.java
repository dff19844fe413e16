/*
 * Lets the user pick one of three plans (free, personal or business) and act on that choice. Each
 * click handler marks one plan selected and the other two unselected by adding or removing CSS
 * style classes, then enables the next button. The chosen plan is kept only in those style
 * classes. onNextClicked reads the selectedPlan class back from the three panes to decide what to
 * do next. For the free plan it shows the congratulations page; for a paid plan it opens a
 * purchase URL built from the account details and shows the finish-purchase page.
 */
package com.zenrodor.java.ui.controller.account.zenrodorAccount;

import com.zenrodor.java.usermanagement.Account;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.LinkTarget;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class LicenseChoiceController extends AnchorPane {

	@FXML
	AnchorPane freePane;
	@FXML
	AnchorPane personalPane;
	@FXML
	AnchorPane businessPane;

	@FXML
	Button nextButton;

	@FXML
	Label freeLabel;
	@FXML
	Label freeDescLabel;
	@FXML
	Label personalLabel;
	@FXML
	Label personalDescLabel;
	@FXML
	Label personalPricingLabel;
	@FXML
	Label businessLabel;
	@FXML
	Label businessDescLabel;
	@FXML
	Label businessPricingLabel;

	private MainViewController parent;
	/**
	 * Account whose id, email and names buildLinkInfo appends to the purchase URLs.
	 */
	private Account details;

	public LicenseChoiceController(Account details, MainViewController parent) {
		UiResources.loadFxml("/views/account/zenrodorAccount/licenseChoice.fxml", this);
		this.details = details;
		this.parent = parent;

		// Each description and pricing label shows two localized strings on separate lines, joined
		// with a newline.
		freeDescLabel.setText(StringUtils.getString("DESC_AES256AndRSAEncryption") + "\n" + StringUtils.getString("LAB_ManagePermissions"));
		personalDescLabel.setText(StringUtils.getString("LAB_FilenameEncryption") + "\n" + StringUtils.getString("LAB_UnlimitedProvidersAndDevices"));
		personalPricingLabel.setText(StringUtils.getString("LAB_PersonalPrice") + "\n" + StringUtils.getString("LAB_PerYear_LOWCASE"));
		businessDescLabel.setText(StringUtils.getString("LAB_Groups") + "\n" + StringUtils.getString("LAB_CommercialUse"));
		businessPricingLabel.setText(StringUtils.getString("LAB_BusinessPrice") + "\n" + StringUtils.getString("LAB_PerYear_LOWCASE"));
	}

	/**
	 * Select free license choice
	 *
	 * @param selected whether selected or not
	 */
	public void setFreeSelected(boolean selected) {
		// The selectedPlan class on the pane is what onNextClicked tests; selectedPlanLabel only
		// restyles the text.
		if (selected) {
			freePane.getStyleClass().add("selectedPlan");
			freeLabel.getStyleClass().add("selectedPlanLabel");
			freeDescLabel.getStyleClass().add("selectedPlanLabel");
		} else {
			freePane.getStyleClass().remove("selectedPlan");
			freeLabel.getStyleClass().remove("selectedPlanLabel");
			freeDescLabel.getStyleClass().remove("selectedPlanLabel");
		}
	}

	/**
	 * Select personal license choice
	 *
	 * @param selected whether selected or not
	 */
	public void setPersonalSelected(boolean selected) {
		// Same scheme as the free plan, plus the pricing label, which the free plan does not have.
		if (selected) {
			personalPane.getStyleClass().add("selectedPlan");
			personalLabel.getStyleClass().add("selectedPlanLabel");
			personalDescLabel.getStyleClass().add("selectedPlanLabel");
			personalPricingLabel.getStyleClass().add("selectedPlanLabel");
		} else {
			personalPane.getStyleClass().remove("selectedPlan");
			personalLabel.getStyleClass().remove("selectedPlanLabel");
			personalDescLabel.getStyleClass().remove("selectedPlanLabel");
			personalPricingLabel.getStyleClass().remove("selectedPlanLabel");
		}
	}

	/**
	 * Select business license choice
	 *
	 * @param selected whether selected or not
	 */
	public void setBusinessSelected(boolean selected) {
		if (selected) {
			businessPane.getStyleClass().add("selectedPlan");
			businessLabel.getStyleClass().add("selectedPlanLabel");
			businessDescLabel.getStyleClass().add("selectedPlanLabel");
			businessPricingLabel.getStyleClass().add("selectedPlanLabel");
		} else {
			businessPane.getStyleClass().remove("selectedPlan");
			businessLabel.getStyleClass().remove("selectedPlanLabel");
			businessDescLabel.getStyleClass().remove("selectedPlanLabel");
			businessPricingLabel.getStyleClass().remove("selectedPlanLabel");
		}
	}

	/**
	 * Free has been clicked
	 */
	public void onFreeClicked() {
		// select first one
		setFreeSelected(true);
		// Clearing the other two plans matters because onNextClicked tests the panes in free,
		// personal, business order and acts on the first one that is marked.
		setPersonalSelected(false);
		setBusinessSelected(false);

		// enable next button
		nextButton.setDisable(false);
	}

	/**
	 * Personal has been clicked
	 */
	public void onPersonalClicked() {
		setFreeSelected(false);
		setPersonalSelected(true);
		setBusinessSelected(false);

		// enable next button
		nextButton.setDisable(false);
	}

	/**
	 * Business has been clicked
	 */
	public void onBusinessClicked() {
		setFreeSelected(false);
		setPersonalSelected(false);
		setBusinessSelected(true);

		// enable next button
		nextButton.setDisable(false);
	}

	/**
	 * Next button has been clicked
	 */
	public void onNextClicked() {
		// If no pane carries selectedPlan, none of the branches runs and the click does nothing.
		if (freePane.getStyleClass().contains("selectedPlan")) {
			// go to congratulations page
			parent.showCongratulations();
		} else if (personalPane.getStyleClass().contains("selectedPlan")) {
			// open purchase link and show finish purchase page
			parent.getZenrodorApp().linkPressed(LinkTarget.PERSONAL_PURCHASE_URL + buildLinkInfo());
			// The finish-purchase page receives the same URL that was just opened.
			parent.showFinishPurchase(LinkTarget.PERSONAL_PURCHASE_URL + buildLinkInfo(), false);
		} else if (businessPane.getStyleClass().contains("selectedPlan")) {
			// open purchase link and show finish purchase page
			parent.getZenrodorApp().linkPressed(LinkTarget.BUSINESS_PURCHASE_URL + buildLinkInfo());
			parent.showFinishPurchase(LinkTarget.BUSINESS_PURCHASE_URL + buildLinkInfo(), false);
		}
	}

	/**
	 * Joins id, email, first name and last name with File.separator, which depends on the
	 * platform. With id 42 on a system whose separator is "/", the result is "42/" followed by the
	 * email, first name and last name, each separated by "/"; on Windows the separator is a
	 * backslash. Null fields appear as the text "null".
	 */
	public String buildLinkInfo() {
		return details.getId() + File.separator + details.getEmail() + File.separator + details.getFirstname() + File.separator + details.getLastname();
	}
}
