/*
 * Builds the about panel. The constructor loads its FXML layout with this object as the root.
 * initialize then fills in the logo, the build number and the license texts, and adds a width
 * listener on the scroll pane that shrinks the content to fit, since horizontal scrolling is off.
 * Wide panes split the width between the two column boxes, while narrow ones give each box the
 * full width. Each link handler only passes one LinkTarget to the shared ZenrodorApp, which does
 * the opening.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.LinkTarget;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class AboutController extends GridPane implements Initializable {

    @FXML
    ScrollPane aboutScrollPane;
    @FXML
    AnchorPane aboutAnchorPane;
    @FXML
    FlowPane aboutFlowPane;
    @FXML
    Accordion accordion;
    @FXML
    TitledPane jacksonPane;
    @FXML
    TitledPane simplePane;
    @FXML
    TitledPane prettytimePane;
    @FXML
    TitledPane castlePane;
    @FXML
    TitledPane httpPane;
    @FXML
    TitledPane sqlitePane;
    @FXML
    ImageView logoImageView;
    @FXML
    VBox leftVBox;
    @FXML
    VBox rightVBox;
    @FXML
    Label versionNumberLabel;
    @FXML
    Label jacksonLabel;
    @FXML
    Label simpleXMLLabel;
    @FXML
    Label bouncyCastleLabel;
    @FXML
    Label httpAndroidLabel;
    @FXML
    Label sqLiteLabel;
    @FXML
    Label prettytime;
    @FXML
    Hyperlink jacksonLink;
    @FXML
    Hyperlink simpleXMLLink;
    @FXML
    Hyperlink prettyTimeLink;
    @FXML
    Hyperlink bouncyCastleLink;
    @FXML
    Hyperlink httpAndroidLink;
    @FXML
    Hyperlink sqLiteLink;

    private Pane overviewGroundPane;
    /**
     * Classpath location of the layout that the constructor loads into this pane.
     */
    private String fxmlpath = "/views/overview/overviewContent/about.fxml";
    /**
     * Cleared on the first scroll-pane width change, so the accordion width listener is registered
     * once instead of once per resize.
     */
    private boolean firstLoad = true;
    private ZenrodorApp zenrodorApp;

    /**
     * The about page that 001's settings show; its links open through the one ZenrodorApp.
     */
    public AboutController() {
        this(ZenrodorApp.getInstance(), null);
    }

    /**
     * Both fields are assigned before the FXML load, so they are set by the time any handler wired
     * by the layout can run.
     */
    public AboutController(ZenrodorApp zenrodorApp, Pane overviewGroundPane) {
        this.zenrodorApp = zenrodorApp;
        this.overviewGroundPane = overviewGroundPane;

        UiResources.loadFxml(this.fxmlpath, this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logoImageView.setImage(UiResources.loadImage("zenrodor.png"));
        // The leading spaces put a gap before the build number inside the label.
        versionNumberLabel.setText("   " + Platform2.getBuildNumber());

        // License texts are looked up by key, and every pane except the castle one uses the same
        // Apache license key.
        httpAndroidLabel.setText(StringUtils.getString("license_apache"));
        bouncyCastleLabel.setText(StringUtils.getString("license_bouncy_castle"));
        jacksonLabel.setText(StringUtils.getString("license_apache"));
        simpleXMLLabel.setText(StringUtils.getString("license_apache"));
        prettytime.setText(StringUtils.getString("license_apache"));
        sqLiteLabel.setText(StringUtils.getString("license_apache"));

        // With horizontal scrolling off, the width listener below must size the content to the
        // pane rather than let it overflow sideways.
        aboutScrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);

        aboutScrollPane.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // All sizes derive from the new scroll-pane width. For example, at 1000 the anchor
                // and flow panes both get 990, which is 10 less than the scroll pane.
                aboutAnchorPane.setPrefWidth((double)newValue - 10);
                aboutAnchorPane.setMaxWidth((double)newValue - 10);
                aboutFlowPane.setPrefWidth((double)newValue - 10);
                aboutFlowPane.setMaxWidth((double)newValue - 10);
                leftVBox.setMaxWidth(((double)newValue) - 30);

                // keep each titled pane's arrow at its right edge
                Pane jacksonArrow = (Pane) jacksonPane.lookup(".arrow");
                // Calling bind again replaces the arrow's previous binding, so rerunning this on
                // every resize leaves one live binding. translateX tracks the pane width minus
                // twice the arrow width, e.g. 400 - 2*10 = 380.
                jacksonArrow.translateXProperty().bind(jacksonPane.widthProperty().subtract(jacksonArrow.widthProperty().multiply(2)));
                Pane simpleArrow = (Pane) simplePane.lookup(".arrow");
                simpleArrow.translateXProperty().bind(simplePane.widthProperty().subtract(simpleArrow.widthProperty().multiply(2)));
                Pane prettytimeArrow = (Pane) prettytimePane.lookup(".arrow");
                prettytimeArrow.translateXProperty().bind(prettytimePane.widthProperty().subtract(prettytimeArrow.widthProperty().multiply(2)));
                Pane castleArrow = (Pane) castlePane.lookup(".arrow");
                castleArrow.translateXProperty().bind(castlePane.widthProperty().subtract(castleArrow.widthProperty().multiply(2)));
                Pane sqliteArrow = (Pane) sqlitePane.lookup(".arrow");
                sqliteArrow.translateXProperty().bind(sqlitePane.widthProperty().subtract(sqliteArrow.widthProperty().multiply(2)));
                Pane httpArrow = (Pane) httpPane.lookup(".arrow");
                httpArrow.translateXProperty().bind(httpPane.widthProperty().subtract(httpArrow.widthProperty().multiply(2)));

                // When half the width is above 400, each box takes half minus 50: at 1000 both get
                // 450, so two fit in the 990 flow pane. At 700 half is only 350, so each box is
                // set to 700 - 50 = 650, too wide for two to share a row.
                if (((double)newValue / 2) > 400) {
                    rightVBox.setMinWidth(((double)newValue / 2) - 50);
                    rightVBox.setMaxWidth(((double)newValue / 2) - 50);
                    leftVBox.setMinWidth(((double)newValue / 2) - 50);
                    leftVBox.setMaxWidth(((double)newValue / 2) - 50);
                }  else {
                    leftVBox.setMinWidth(((double)newValue) - 50);
                    leftVBox.setMaxWidth(((double)newValue) - 50);
                    rightVBox.setMinWidth(((double)newValue) - 50);
                    rightVBox.setMaxWidth(((double)newValue) - 50);

                }

                //hyperlinks
                accordion.setMaxWidth(rightVBox.getMaxWidth() - 20);
                jacksonLink.setMaxWidth(accordion.getMaxWidth() - 20);
                simpleXMLLink.setMaxWidth(accordion.getMaxWidth() - 20);
                prettyTimeLink.setMaxWidth(accordion.getMaxWidth() - 20);
                bouncyCastleLink.setMaxWidth(accordion.getMaxWidth() - 20);
                httpAndroidLink.setMaxWidth(accordion.getMaxWidth() - 20);
                sqLiteLink.setMaxWidth(accordion.getMaxWidth() - 20);

                // The accordion's width drives the label widths, and without this guard every
                // scroll-pane resize would add another identical listener.
                if (firstLoad) {
                firstLoad = false;
                accordion.widthProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        // Each license label's preferred width follows the accordion's actual
                        // width less 25, so a width of 430 gives 405.
                        jacksonLabel.setPrefWidth((double)newValue - 25);
                        simpleXMLLabel.setPrefWidth((double)newValue - 25);
                        bouncyCastleLabel.setPrefWidth((double)newValue - 25);
                        httpAndroidLabel.setPrefWidth((double)newValue - 25);
                        sqLiteLabel.setPrefWidth((double)newValue - 25);
                        prettytime.setPrefWidth((double)newValue - 25);
                    }
                });
                }
            }
        });
    }

    /**
     * Each handler from here down forwards one LinkTarget to the app instance given to the
     * constructor. This class does no URL or mail handling itself.
     */
    public void emailPressed() {
        zenrodorApp.linkPressed(LinkTarget.EMAIL);
    }

    public void httpAndroidLinkPressed() {
        zenrodorApp.linkPressed(LinkTarget.HTTP_ANDROID_LINK);
    }

    public void prettyTimeLinkPressed() {
        zenrodorApp.linkPressed(LinkTarget.PRETTY_TIME_LINK);
    }

    public void sqLiteLinkPressed() {
        zenrodorApp.linkPressed(LinkTarget.SQLITE_LINK);
    }

    public void jacksonLinkPressed() {
        zenrodorApp.linkPressed(LinkTarget.JACKSON_LINK);
    }

    public void simpleXMLLinkPressed() {
        zenrodorApp.linkPressed(LinkTarget.SIMPLE_XML_LINK);
    }

    public void bouncyCastleLinkPressed() {
        zenrodorApp.linkPressed(LinkTarget.BOUNCY_CASTLE_LINK);
    }
}
