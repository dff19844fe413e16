/*
 * Shows a five-page guided tour whose pages sit side by side in an HBox and slides it one overlay
 * width at a time. The counter property, from 0 to 4, is the shared state: listeners on it restyle
 * the skip button and light one of five slider panes, and the arrow enablement is bound to it.
 * switchPage unbinds and disables both arrows and animates translateX with a Timeline. When the
 * slide ends it updates counter and re-binds translateX and the arrows. Where 3D is supported, the
 * page being left also fades and turns about the Y axis, and on the first move page two's image
 * slides in.
 */
package com.zenrodor.java.ui.controller.account.zenrodorAccount;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

public class Tour extends AnchorPane {

	@FXML
	AnchorPane overlayPane;
	@FXML
	Button skipButton;
	@FXML
	HBox hBoxPages;
	@FXML
	ImageView backButton;
	@FXML
	ImageView forwardButton;
	@FXML
	AnchorPane slider1;
	@FXML
	AnchorPane slider2;
	@FXML
	AnchorPane slider3;
	@FXML
	AnchorPane slider4;
	@FXML
	AnchorPane slider5;
	private String fxmlpath = "/views/account/zenrodorAccount/tour.fxml";
	private MainViewController parent;
	/**
	 * Index of the visible page, 0 to 4. The arrow bindings keep it in that range, and translateX
	 * is derived from it as -counter × overlay width.
	 */
	private IntegerProperty counter = new SimpleIntegerProperty(0);
	private TourPage tourPage1;
	private TourPage tourPage2;
	private TourPage tourPage3;
	private TourPage tourPage4;
	private TourPage tourPage5;
	/**
	 * Total slide time in ms, split into animationCycles frames: 1000 / 150 ≈ 6.67 ms per frame.
	 * The pauses and turn in rotatePage add up to this same time.
	 */
	private double animationDuration = 1000;
	private int animationCycles = 150;

	public Tour(MainViewController parent) {
		UiResources.loadFxml(fxmlpath, this);
		this.parent = parent;
		
		forwardButton.setImage(UiResources.loadImage("drawable-hdpi/arrowForward.png"));
		backButton.setImage(UiResources.loadImage("drawable-hdpi/arrowBackward.png"));
		
		// Hovering raises an arrow to full brightness (0), and leaving drops it back to 0.5, the
		// value set at start below.
		backButton.setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ColorAdjust colorAdjust = new ColorAdjust();
				colorAdjust.setBrightness(0);
				backButton.setEffect(colorAdjust);
			}
		});
		backButton.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ColorAdjust colorAdjust = new ColorAdjust();
				colorAdjust.setBrightness(.5);
				backButton.setEffect(colorAdjust);
			}
		});
		forwardButton.setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ColorAdjust colorAdjust = new ColorAdjust();
				colorAdjust.setBrightness(0);
				forwardButton.setEffect(colorAdjust);
			}
		});
		forwardButton.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ColorAdjust colorAdjust = new ColorAdjust();
				colorAdjust.setBrightness(.5);
				forwardButton.setEffect(colorAdjust);
			}
		});
		// One ColorAdjust is shared by both arrows for the dimmed starting look; the hover
		// handlers replace it with a new instance per node.
		ColorAdjust colorAdjust = new ColorAdjust();
		colorAdjust.setBrightness(.5);
		backButton.setEffect(colorAdjust);
		forwardButton.setEffect(colorAdjust);
		forwardButton.setOpacity(0.6);
		backButton.setOpacity(0.6);
		// Pages must exist before any switchPage call, since it reads tourPage1..5 and relies on
		// the page widths.
		createPages();

		// Starting bindings: at counter 0 forward is enabled and back is disabled. switchPage
		// drops these and, once a slide ends, binds new ones that disable forward above 3 and back
		// below 1.
		forwardButton.disableProperty().bind(getCounterProperty().greaterThan(0));
		backButton.disableProperty().bind(getCounterProperty().lessThan(4));

		getCounterProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// On the last page (4) the skip button becomes a green finish button, and any
				// other page restores the white skip style. Removing before adding keeps each
				// style class from piling up.
				if (getCounterProperty().getValue().doubleValue() == 4.0) {
					skipButton.getStyleClass().remove("white-button");
					skipButton.getStyleClass().add("green-filled-button");
					skipButton.setText(StringUtils.getString("LAB_FinishTour"));
				} else {
					skipButton.getStyleClass().remove("green-filled-button");
					skipButton.getStyleClass().add("white-button");
					skipButton.setText(StringUtils.getString("LAB_SkipTour"));
				}
			}
		});

		// The back arrow passes false, which makes switchPage lower counter by one; the forward
		// arrow passes true, which raises it.
		backButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				switchPage(false);
			}
		});

		forwardButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				switchPage(true);
			}
		});

		// Maps counter n to the key "slider" + n. For example, 2 gives slider2, which greens the
		// third pane.
		counter.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				setIndicator("slider" + newValue);
			}
		});

		this.prefHeightProperty().bind(parent.heightProperty());
	}

	public IntegerProperty getCounterProperty() {
		return counter;
	}

	/**
	 * Resets all five panes to grey, so setIndicator leaves at most one green pane.
	 */
	private void clearAllIndicator() {
		slider1.getStyleClass().clear();
		slider1.getStyleClass().add("boxcryptorlightgrey");

		slider2.getStyleClass().clear();
		slider2.getStyleClass().add("boxcryptorlightgrey");

		slider3.getStyleClass().clear();
		slider3.getStyleClass().add("boxcryptorlightgrey");

		slider4.getStyleClass().clear();
		slider4.getStyleClass().add("boxcryptorlightgrey");

		slider5.getStyleClass().clear();
		slider5.getStyleClass().add("boxcryptorlightgrey");
	}

	final void setIndicator(String location) {
		clearAllIndicator();

		// Keys are zero-based while the pane fields are one-based, so slider0 lights slider1. An
		// unknown key leaves every pane grey.
		switch (location) {
		case "slider0":
			slider1.getStyleClass().clear();
			slider1.getStyleClass().add("boxcryptorgreen");
			break;
		case "slider1":
			slider2.getStyleClass().clear();
			slider2.getStyleClass().add("boxcryptorgreen");
			break;
		case "slider2":
			slider3.getStyleClass().clear();
			slider3.getStyleClass().add("boxcryptorgreen");
			break;
		case "slider3":
			slider4.getStyleClass().clear();
			slider4.getStyleClass().add("boxcryptorgreen");
			break;
		case "slider4":
			slider5.getStyleClass().clear();
			slider5.getStyleClass().add("boxcryptorgreen");
			break;

		default:
			break;
		}
	}

	public TourPage createPage1() {

		TourPage tourPage = new TourPage();
		// Binding each page's min width to the overlay width places page n at n × width in the
		// HBox, which the translateX math depends on.
		tourPage.minWidthProperty().bind(overlayPane.widthProperty());

		tourPage.imageLeft.setImage(UiResources.loadImage("tour/account.gif"));

		tourPage.headerRight.setText(StringUtils.getString("LAB_TOUR_Account_Portable"));
		tourPage.headerRight.getStyleClass().add("tourHeader");
		tourPage.headerRight.getStyleClass().add("fontSizeXXXLarge");

		tourPage.textRight.setText(StringUtils.getString("TEXT_Tour_Account_Portable"));
		tourPage.textRight.getStyleClass().add("tourText");
		tourPage.textRight.getStyleClass().add("fontSizeXLarge");

		return tourPage;
	}

	public TourPage createPage2() {

		TourPage tourPage = new TourPage();
		tourPage.minWidthProperty().bind(overlayPane.widthProperty());
		tourPage.imageLeft.setImage(UiResources.loadImage("tour/provider.png"));

		tourPage.headerRight.setText(StringUtils.getString("LAB_TOUR_Provider_Portable"));
		tourPage.headerRight.getStyleClass().add("tourHeader");
		tourPage.headerRight.getStyleClass().add("fontSizeXXXLarge");

		tourPage.textRight.setText(StringUtils.getString("TEXT_Tour_Provider_Portable"));
		tourPage.textRight.getStyleClass().add("tourText");
		tourPage.textRight.getStyleClass().add("fontSizeXLarge");

		return tourPage;
	}

	public TourPage createPage3() {

		TourPage tourPage = new TourPage();
		tourPage.minWidthProperty().bind(overlayPane.widthProperty());
		tourPage.imageLeft.setImage(UiResources.loadImage("tour/encryption.gif"));

		tourPage.headerRight.setText(StringUtils.getString("LAB_TOUR_Encryption_Portable"));
		tourPage.headerRight.getStyleClass().add("tourHeader");
		tourPage.headerRight.getStyleClass().add("fontSizeXXXLarge");

		tourPage.textRight.setText(StringUtils.getString("TEXT_Tour_Encryption_Portable"));
		tourPage.textRight.getStyleClass().add("tourText");
		tourPage.textRight.getStyleClass().add("fontSizeXLarge");

		return tourPage;
	}

	public TourPage createPage4() {

		TourPage tourPage = new TourPage();
		tourPage.minWidthProperty().bind(overlayPane.widthProperty());
		tourPage.imageLeft.setImage(UiResources.loadImage("tour/browser.gif"));

		tourPage.headerRight.setText(StringUtils.getString("LAB_TOUR_Browser_Portable"));
		tourPage.headerRight.getStyleClass().add("tourHeader");
		tourPage.headerRight.getStyleClass().add("fontSizeXXXLarge");

		tourPage.textRight.setText(StringUtils.getString("TEXT_Tour_Browser_Portable"));
		tourPage.textRight.getStyleClass().add("tourText");
		tourPage.textRight.getStyleClass().add("fontSizeXLarge");

		return tourPage;
	}

	public TourPage createPage5() {

		TourPage tourPage = new TourPage();
		tourPage.minWidthProperty().bind(overlayPane.widthProperty());
		tourPage.imageLeft.setImage(UiResources.loadImage("tour/activity.gif"));

		tourPage.headerRight.setText(StringUtils.getString("LAB_TOUR_Activity_Portable"));
		tourPage.headerRight.getStyleClass().add("tourHeader");
		tourPage.headerRight.getStyleClass().add("fontSizeXXXLarge");

		tourPage.textRight.setText(StringUtils.getString("TEXT_Tour_Activity_Portable"));
		tourPage.textRight.getStyleClass().add("tourText");
		tourPage.textRight.getStyleClass().add("fontSizeXLarge");

		return tourPage;
	}

	/**
	 * The addAll order is the page order, so a page's index in the HBox matches its counter value.
	 */
	public void createPages() {
		tourPage1 = createPage1();
		tourPage2 = createPage2();
		tourPage3 = createPage3();
		tourPage4 = createPage4();
		tourPage5 = createPage5();
		hBoxPages.getChildren().addAll(tourPage1, tourPage2, tourPage3, tourPage4, tourPage5);
	}

	/**
	 * Skip and finish both go through here, and both record the tour as completed in the app
	 * settings.
	 */
	public void skipPressed() {
		parent.showWelcomePage();
		parent.removeTour();
		parent.getZenrodorApp().APPLICATION_SETTINGS().setTourCompleted(true);
	}

	/**
	 * step is -1 when backwards is true. The finish handler subtracts step, so true moves to the
	 * next page.
	 */
	public void switchPage(boolean backwards) {
		int step;
		if (backwards) {
			step = -1;
		} else {
			step = 1;
		}
		// Both arrows are unbound and forced disabled for the whole animation, so a second click
		// cannot start an overlapping slide.
		backButton.disableProperty().unbind();
		forwardButton.disableProperty().unbind();
		backButton.disableProperty().setValue(true);
		forwardButton.disableProperty().setValue(true);
		hBoxPages.translateXProperty().unbind();
		// A one-element array lets the lambda increment the frame number. It starts at 1, so the
		// first frame already moves.
		final double[] progress = { 1 };
		// Start position, kept as a binding on width, so a resize during the slide is followed.
		DoubleBinding translation = overlayPane.widthProperty().multiply(-getCounterProperty().getValue().intValue());

		final Timeline timeline = new Timeline();
		// Each frame sets start + step × width × frame / 150. Example, moving forward from page 0
		// with width 800: frame 1 gives -5.33 and frame 150 gives -800, exactly page 1's place.
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(animationDuration / animationCycles), event -> {
			hBoxPages.translateXProperty().unbind();
			hBoxPages.setTranslateX(
					Double.sum((double) translation.getValue(), step * overlayPane.getWidth() * (progress[0]++ / timeline.getCycleCount())));
		}));

		timeline.setCycleCount(animationCycles);
		// counter changes only after the slide. translateX is then re-bound to -counter × width so
		// it tracks later resizes, and the arrow bindings are restored.
		timeline.setOnFinished(event -> {
			getCounterProperty().setValue(getCounterProperty().getValue().intValue() - step);
			hBoxPages.translateXProperty()
					.bind(overlayPane.widthProperty().multiply(-getCounterProperty().getValue().intValue()));
			forwardButton.disableProperty().bind(getCounterProperty().greaterThan(3));
			backButton.disableProperty().bind(getCounterProperty().lessThan(1));
		});

		// Without 3D support only the slide runs.
		if (Platform.isSupported(ConditionalFeature.SCENE3D)) {

			// On the first move, page two's image is pushed 600 px to the right before its
			// slide-in.
			if (counter.getValue().intValue() == 0) {
				tourPage2.getImageLeft().setTranslateX(600);
			}

			ParallelTransition parallelTransition = new ParallelTransition();
			parallelTransition.getChildren().add(timeline);

			TourPage tourToFlip = null;

			// The page being left is picked from counter before it changes.
			switch (counter.getValue()) {
			case 0:
				tourToFlip = tourPage1;
				break;
			case 1:
				tourToFlip = tourPage2;
				break;
			case 2:
				tourToFlip = tourPage3;
				break;
			case 3:
				tourToFlip = tourPage4;
				break;
			case 4:
				tourToFlip = tourPage5;
				break;
			}

			// Fades the departing page out over 800 ms while it turns away.
			FadeTransition fade = new FadeTransition();
			fade.setInterpolator(Interpolator.EASE_BOTH);
			fade.setDuration(Duration.millis(animationDuration * 0.8));
			fade.setFromValue(1.0f);
			fade.setToValue(0.0f);
			fade.setNode(tourToFlip);
			// The first call only tests for a result, which is non-null only when counter is 0.
			// The second call, with step -1, builds the slide-in that is actually used, and it
			// starts after a 250 ms pause.
			if (animateImageview(backwards, tourPage2, 1) != null) {
				SequentialTransition sequentialTransition = new SequentialTransition();
				PauseTransition ptrans = new PauseTransition();
				ptrans.setDuration(Duration.millis(250));
				sequentialTransition.getChildren().addAll(ptrans, animateImageview(backwards, tourPage2, -1));
				parallelTransition.getChildren().addAll(sequentialTransition, fade, rotatePage(backwards, tourToFlip));
			} else {
				parallelTransition.getChildren().addAll(fade, rotatePage(backwards, tourToFlip));
			}

			final Node finalTourToFlip = tourToFlip;
			// Restores the departed page's opacity once every part has ended, so the page shows
			// again when the user navigates back to it.
			parallelTransition.setOnFinished(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent t) {
					finalTourToFlip.setOpacity(1.0);

				}
			});

			parallelTransition.play();
		} else {
			timeline.play();
		}
	}

	/**
	 * Does its work only at counter 0. It places the image 600 px to the side (step 1 puts it
	 * left, -1 right), hides it, and returns a Timeline. Each frame moves the image about 5.33 px
	 * (600 / 112.5) back by step and adds 0.02 opacity. Over (int) 112.5 = 112 frames of about
	 * 6.67 ms, that is about 597 px and opacity 2.24, which renders fully opaque. Any other
	 * counter returns null.
	 */
	public Timeline animateImageview(boolean backwards, TourPage page, int step) {

		// Moving with backwards false from page 1 forces the image's opacity to 1.
		if (backwards == false && counter.getValue().intValue() == 1) {
			page.getImageLeft().setOpacity(1);
		}

		if (counter.getValue().intValue() == 0) {
			page.getImageLeft().setTranslateX(step * -600);
			page.getImageLeft().setOpacity(0);
			Timeline t2 = new Timeline();
			t2.getKeyFrames()
					.add(new KeyFrame(Duration.millis((animationDuration * 0.75) / ((double) animationCycles * .75)),
							event -> {
								page.getImageLeft().setTranslateX(page.getImageLeft().getTranslateX()
										+ (600) / (animationCycles * .75) * step);
								page.getImageLeft().setOpacity(page.getImageLeft().getOpacity() + 0.02);
							}));
			t2.setCycleCount((int) (animationCycles * .75));
			return t2;
		} else {
			return null;
		}

	}

	/**
	 * Turns the node ±90° about Y, framed by 50 ms and 450 ms pauses that fill the 1000 ms slide;
	 * false gives +90 and true gives -90. The angle is reset to 0 at the end, so the page is flat
	 * when seen again.
	 */
	public SequentialTransition rotatePage(boolean backwards, Node node) {

		SequentialTransition flipIn = new SequentialTransition();
		PauseTransition p1 = new PauseTransition(Duration.millis(animationDuration * 0.05));
		RotateTransition hide = new RotateTransition(Duration.millis(animationDuration * 0.5), node);
		PauseTransition pa = new PauseTransition(Duration.millis(animationDuration * 0.45));
		hide.setInterpolator(Interpolator.EASE_OUT);
		hide.setAxis(Rotate.Y_AXIS);

		double rotationAngle;
		if (backwards == false) {
			rotationAngle = 90f;
		} else {
			rotationAngle = -90f;
		}
		hide.setByAngle(rotationAngle);

		flipIn.getChildren().addAll(p1, hide, pa);
		flipIn.setOnFinished(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent t) {
				node.setRotate(0);
			}
		});

		return flipIn;
	}
}
