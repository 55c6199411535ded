/*
 * Draws a ring of twenty equal slices as a PieChart. Each slice can be pulled in or out to set an
 * amplitude, and the whole ring can be turned to set a phase shift. initialize builds the slices,
 * binds the name and amplitude list to the view model, and creates overlay circles, handles and a
 * centre label; layoutChartChildren then inserts those overlays into the chart's node tree and
 * sizes every arc from the amplitudes on each layout pass. Slice drags edit a private copy of the
 * amplitudes and push the value to the view-model-bound list only on release. Ring drags rotate
 * the slice nodes live and write the snapped phase shift once the snapping animations report
 * completion, and changes of the view model's model or amplitude data rebuild the slices and rerun
 * the setup.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.helper.TransistionsDoneHelper;
import ch.dalravio.lightcockpit.ui.viewmodel.DoughnutChartViewModel;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.JavaView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Label;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.InnerShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

/**
 * A PieChart that also serves as a mvvmfx Java view; initialize dereferences viewModel
 * immediately, so injection must happen before it runs.
 */
public class DoughnutChartView extends PieChart
		implements
		JavaView<DoughnutChartViewModel>,
		Initializable {

	/**
	 * Supplies name, amplitude list, phase shift and change notifications; initialize and the
	 * mouse handlers all read it.
	 */
	@InjectViewModel
	private DoughnutChartViewModel viewModel;

	/**
	 * Ring drawn behind the pie; its radius decides where the four handles sit, and dragging it
	 * rotates every slice.
	 */
	private Circle outerCircle = null;
	/**
	 * Same size and centre as innerCircleBack but kept after the label, so it is the top overlay;
	 * its screen-space centre is the pivot for both drag handlers, and it receives the handlers
	 * from addEventHandlerToInnerCircle.
	 */
	private Circle innerCircleFront = null;
	/**
	 * Covers the inner part of the slices and sits just below the centre label in the slice pane.
	 */
	private Circle innerCircleBack = null;
	/**
	 * Radii from the latest layout pass, read by the slice drag handler so its radius mapping
	 * matches what is drawn.
	 */
	private double currentInnerCircleRadius = 0;
	private double currentPieRadius = 0;
	/**
	 * Divisor for the empty-amplitude radius: amplitude zero still leaves a sixth of the band
	 * between the inner circle and the pie edge, e.g. inner 50 and pie 100 give a minimum radius
	 * of about 58.3.
	 */
	private final double minDataRadiusValue = 6;
	/**
	 * Screen coordinates of the last press on a slice; the drag handler measures its distance from
	 * the centre.
	 */
	private Point2D mousePressedLocation;
	/**
	 * Screen point of the previous ring event; each drag replaces it, so every event rotates only
	 * by the angle since the last one.
	 */
	private Point2D mousePressedOuterCircleLocation;
	/**
	 * Shows the name when idle, the amplitude times 100 during a slice press or drag, and the
	 * angle during a ring drag.
	 */
	private final Label centerLabel = new Label("");
	private double top;
	private double left;
	private double width;
	private double height;
	/**
	 * Four short tick marks at the compass points just inside the outer ring, positioned by
	 * updateOuterCircleHandels.
	 */
	private Rectangle outerRingHandleNorth = null;
	private Rectangle outerRingHandleEast = null;
	private Rectangle outerRingHandleSouth = null;
	private Rectangle outerRingHandleWest = null;
	/**
	 * Rotation of the first slice at the ring press, compared on release with the snapped rotation
	 * to decide whether the phase shift changed.
	 */
	private double rotationValueOnMousePressed = -1;
	/**
	 * Amplitude of the pressed slice at press time; release writes to the bound list only if the
	 * value now differs.
	 */
	private double amplitudeValueOnMousePressed = -1;
	/**
	 * True between a press and a release on a slice, so leaving the slice mid-drag keeps its
	 * highlight.
	 */
	private boolean mousePressedOnDataElement = false;

	/**
	 * Follows the view model's name and is rebound whenever the model or amplitude data changes.
	 */
	private final StringProperty name = new SimpleStringProperty();

	/**
	 * Accessors for the working copy; replacing its list changes what the layout and drag handlers
	 * index into.
	 */
	public ObservableList<Double> getAmplitudeDataListInternal() {
		return amplitudeDataListInternal.get();
	}

	public void setAmplitudeDataListInternal(
			final ObservableList<Double> amplitudeDataListInternal) {
		this.amplitudeDataListInternal.set(amplitudeDataListInternal);
	}

	public ListProperty<Double> amplitudeDataListInternalProperty() {
		return amplitudeDataListInternal;
	}

	/**
	 * Bound both ways to the view model's amplitude list; slice drags update it only on mouse
	 * release, one element at a time.
	 */
	private final ListProperty<Double> amplitudeDataList = new SimpleListProperty<>();
	/**
	 * Working copy of the amplitudes with one entry per slice index, which a drag fills with
	 * values in [0, 1]. Layout and the drag handlers read and write it, and every rebuild replaces
	 * it with a fresh copy of amplitudeDataList.
	 */
	private final ListProperty<Double> amplitudeDataListInternal = new SimpleListProperty<>();

	@SuppressWarnings("unchecked")
	public ObservableList getAmplitudeDataList() {
		return amplitudeDataList.get();
	}

	@SuppressWarnings("unchecked")
	public void setAmplitudeDataList(final ObservableList amplitudeDataList) {
		this.amplitudeDataList.set(amplitudeDataList);

	}

	@SuppressWarnings("unchecked")
	public ListProperty amplitudeDataListProperty() {
		return amplitudeDataList;
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// creatData must come first: every later step walks getData() and expects the twenty
		// slices and their nodes.
		this.creatData(20);
		this.name.bind(viewModel.nameProperty());
		// Binding both ways makes amplitudeDataList take the view model's current list, so the
		// copy on the next line starts from the model's values.
		amplitudeDataList.bindBidirectional(viewModel.amplitudeDataListProperty());
		// A separate list of copied elements, so drag edits do not reach the view model until
		// release.
		amplitudeDataListInternal.set(FXCollections.observableArrayList(amplitudeDataList));
		initChartData();
		initChart();
		// The circles and handles are created only here; the listeners below just restyle them, so
		// the nodes already placed in the chart remain the same instances.
		initCircles();
		initRingHandles();
		styleDataElements();
		initLabel();
		handleMouseEventsOnDataElements();
		handleMouseEventsOnOuterCircle();

		// New slices get new Data objects and nodes, so styles and handlers must be attached
		// again. The sequence mirrors initialize but restyles the existing circles and handles
		// instead of creating new ones.
		viewModel.modelProperty().addListener(new ChangeListener() {

			@Override
			public void changed(
					final ObservableValue observable,
					final Object oldValue,
					final Object newValue) {
				creatData(20);
				name.unbind();
				name.bind(viewModel.nameProperty());

				// Unbinding and binding again pulls the view model's current amplitude list into
				// this property before it is copied.
				amplitudeDataList.unbindBidirectional(viewModel.amplitudeDataListProperty());
				amplitudeDataList.bindBidirectional(viewModel.amplitudeDataListProperty());

				amplitudeDataListInternal.set(FXCollections.observableArrayList(amplitudeDataList));
				initChartData();
				initChart();
				styleCircles();
				styleRingHandles();
				styleDataElements();
				initLabel();
				handleMouseEventsOnDataElements();
				handleMouseEventsOnOuterCircle();
			}
		});

		// Runs the same rebuild as the model listener, so any amplitude data change resets the
		// slices and recopies the amplitudes, replacing a working copy whose drag edits were not
		// yet written back.
		viewModel.amplitudeDataProperty().addListener(new ChangeListener() {

			@Override
			public void changed(
					final ObservableValue observable,
					final Object oldValue,
					final Object newValue) {
				creatData(20);
				name.unbind();
				name.bind(viewModel.nameProperty());

				amplitudeDataList.unbindBidirectional(viewModel.amplitudeDataListProperty());
				amplitudeDataList.bindBidirectional(viewModel.amplitudeDataListProperty());

				amplitudeDataListInternal.set(FXCollections.observableArrayList(amplitudeDataList));
				initChartData();
				initChart();
				styleCircles();
				styleRingHandles();
				styleDataElements();
				initLabel();
				handleMouseEventsOnDataElements();
				handleMouseEventsOnOuterCircle();
			}
		});
	}

	public String getName() {
		return name.get();
	}

	public void setName(final String name) {
		this.name.set(name);
	}

	public StringProperty nameProperty() {
		return this.name;
	}

	private void initCircles() {
		innerCircleFront = new Circle();
		innerCircleBack = new Circle();
		outerCircle = new Circle();

		styleCircles();

	}

	/**
	 * setAll resets the class lists on repeated calls; both inner circles get the same name-based
	 * first-element class as slice 0, so viewModel.getName() must not be null.
	 */
	private void styleCircles() {
		outerCircle.getStyleClass().setAll("outer-circle");
		innerCircleFront.setBlendMode(BlendMode.LIGHTEN);
		innerCircleFront.getStyleClass().setAll("inner-circle");
		innerCircleFront.getStyleClass().add("chart-data-" + viewModel.getName().toLowerCase() + "-first-element");

		innerCircleBack.getStyleClass().setAll("inner-circle");
		innerCircleBack.getStyleClass().add("chart-data-" + viewModel.getName().toLowerCase() + "-first-element");

	}

	/**
	 * Gives every slice a class built from the lowercase view-model name and marks slice 0 with an
	 * extra first-element class; get(0) requires the chart to hold at least one slice.
	 */
	private void styleDataElements() {

		final ObservableList<Data> data = getData();

		data.stream().forEach(
				(final Data dataElement) -> dataElement.getNode().getStyleClass()
						.add("chart-data-" + viewModel.getName().toLowerCase() + "-element"));

		data.get(0).getNode().getStyleClass().add("chart-data-" + viewModel.getName().toLowerCase() + "-element");
		data.get(0).getNode().getStyleClass()
				.add("chart-data-" + viewModel.getName().toLowerCase() + "-first-element");
	}

	/**
	 * Starts each slice node at the view model's phase shift in degrees, the same unit the ring
	 * drag writes back.
	 */
	private void initChartData() {
		getData().forEach((final Data data) -> data.getNode().setRotate(viewModel.getPhaseShift()));

	}

	/**
	 * Installs handlers on the current slice nodes; it must run again after creatData because the
	 * handlers live on the nodes, not on the chart.
	 */
	private void handleMouseEventsOnDataElements() {

		getData().forEach((final Data data) -> {

			data.getNode().setOnMouseEntered((final Event event) -> {

				data.getNode().getParent().requestFocus();
				data.getNode().setEffect(new InnerShadow(12, javafx.scene.paint.Color.WHITE));

			});

			data.getNode().setOnMouseExited((final Event event) -> {

				if (!mousePressedOnDataElement) {
					data.getNode().setEffect(null);
				}

			});

			data.getNode().setOnMouseReleased((final Event event) -> {

				mousePressedOnDataElement = false;

				// Reads the value the drag left in the working copy for this slice's index.
				final Double amplitudeValue = amplitudeDataListInternal.get().get(getData().indexOf(data));

				// Slice 0 has its own zero class so it can be styled apart from the others;
				// removeAll clears every copy that repeated adds during dragging may have created.
				if (getData().get(0) == data) {
					if (amplitudeValue == 0.0) {
						data.getNode().getStyleClass().add("chart-data-" + viewModel.getName().toLowerCase()
								+ "-first-element-zero");
					}
					else {
						data.getNode().getStyleClass().removeAll("chart-data-" + viewModel.getName().toLowerCase()
								+ "-first-element-zero");
					}
				}
				else {
					if (amplitudeValue == 0.0) {
						data.getNode().getStyleClass()
								.add("chart-data-" + viewModel.getName().toLowerCase() + "-element-zero");
					}
					else {
						data.getNode().getStyleClass()
								.removeAll("chart-data-" + viewModel.getName().toLowerCase() + "-element-zero");
					}
				}

				data.getNode().setEffect(null);

				centerLabel.setText(viewModel.getName());

				// The Double is unboxed here, so values are compared; the write goes into the list
				// held by amplitudeDataList, which is bound to the view model's list property.
				if (amplitudeValue != amplitudeValueOnMousePressed) {
					amplitudeDataList.get().set(getData().indexOf(data), amplitudeValue);
				}

			});

			data.getNode().setOnMousePressed((final Event event) -> {

				data.getNode().setEffect(new InnerShadow(12, javafx.scene.paint.Color.WHITE));
				mousePressedOnDataElement = true;

				// The label shows the amplitude scaled by 100, e.g. 0.5 shows as 50.0.
				final Double currentAmplitudeValue = amplitudeDataListInternal.get().get(getData().indexOf(data));

				centerLabel.setText(currentAmplitudeValue * 100 + "");

				fadeInNode(centerLabel);

				// Screen coordinates let the press point be compared with the centre that the drag
				// obtains through localToScreen.
				final double x = ((MouseEvent) event).getScreenX();
				final double y = ((MouseEvent) event).getScreenY();

				mousePressedLocation = new Point2D(x, y);

				amplitudeValueOnMousePressed = currentAmplitudeValue;

			});

			data.getNode().setOnMouseClicked((final Event event) -> {
			});

			data.getNode().setOnMouseDragged((final Event event) -> {

				data.getNode().setEffect(new InnerShadow(12, javafx.scene.paint.Color.WHITE));

				// The centre is recomputed in screen coordinates on every drag event from the
				// front circle's centre.
				final Point2D localToScreen = innerCircleFront
						.localToScreen(innerCircleFront.getCenterX(), innerCircleFront.getCenterY());

				final Point2D centreLocation = new Point2D(localToScreen.getX(), localToScreen.getY());

				final Node node = data.getNode();

				// Only slices drawn as a Region with an Arc shape are resized; any other node is
				// left alone.
				if (node instanceof Region) {

					final Region arcRegion = (Region) node;

					final Shape shape = arcRegion.getShape();

					if (shape != null && shape instanceof Arc) {

						final double x = ((MouseEvent) event).getScreenX();
						final double y = ((MouseEvent) event).getScreenY();

						final Point2D eventLocation = new Point2D(x, y);

						final double distanceFromEventToCentre = eventLocation.distance(centreLocation);

						final double distanceFromMousePressedToCentre = centreLocation.distance(mousePressedLocation);

						final Arc arc = (Arc) shape;

						// Maps pointer distance to amplitude: distances from minimumRadius to the
						// pie radius become 0 to 1. deltaDragged cancels out, so newRadisuFactor
						// equals deltaEvent and only the current pointer distance matters. E.g.
						// inner 50 and pie 100 give minimumRadius about 58.3 and a span about
						// 41.7, so a pointer 80 from the centre gives about 0.52.
						final double deltaRadius = currentPieRadius - currentInnerCircleRadius;

						final double minimumRadius = currentInnerCircleRadius + deltaRadius / minDataRadiusValue;

						final double nDeltaRadisu = currentPieRadius - minimumRadius;

						final double deltaEvent =
								(distanceFromEventToCentre - minimumRadius) / nDeltaRadisu;

						final double deltaInitialEvent =
								(distanceFromMousePressedToCentre - minimumRadius) / nDeltaRadisu;

						double deltaDragged = deltaInitialEvent - deltaEvent;

						final double newRadisuFactor = deltaInitialEvent - deltaDragged;

						final int thickSize = 4;

						// snap the amplitude to steps of 4/32 within [0, 1]
						double rounded = (thickSize * Math.round(newRadisuFactor * 32 / thickSize));

						// Continuing the example, 0.52 times 32 over 4 is 4.16, which rounds to 4
						// and gives 16, so the amplitude becomes 0.5; steps are 0.125. The clamps
						// turn pointers inside minimumRadius into 0 and pointers beyond the edge
						// into 1.
						rounded = Math.min(rounded, 32);
						rounded = Math.max(rounded, 0);

						rounded = rounded / 32;

						// The arc is resized directly so the slice follows the pointer at once;
						// the next layout pass recomputes the same radius from the working copy.
						final double newRadius = minimumRadius + nDeltaRadisu * rounded;

						arc.setRadiusX(newRadius);
						arc.setRadiusY(newRadius);

						// react on the change on the arcs
						final ObservableList<Data> dataList = getData();

						// Only the working copy changes while dragging; the bound list is updated
						// on release.
						amplitudeDataListInternal.get().set(dataList.indexOf(data), rounded);

						centerLabel.setText(rounded * 100 + "");

						final Double amplitudeValue = amplitudeDataListInternal.get().get(getData().indexOf(data));

						if (getData().get(0) == data) {

							if (amplitudeValue == 0.0) {
								data.getNode().getStyleClass().add("chart-data-" + viewModel.getName().toLowerCase()
										+ "-first-element-zero");
							}
							else {
								data.getNode().getStyleClass().removeAll("chart-data-" + viewModel.getName().toLowerCase()
										+ "-first-element-zero");
							}
						}
						else {
							if (amplitudeValue == 0.0) {
								data.getNode().getStyleClass()
										.add("chart-data-" + viewModel.getName().toLowerCase() + "-element-zero");
							}
							else {
								data.getNode().getStyleClass()
										.removeAll("chart-data-" + viewModel.getName().toLowerCase() + "-element-zero");
							}
						}

					}

				}

			});
		});

	}

	/**
	 * Brightens the node from half to full opacity over 200 ms, leaving it fully opaque.
	 */
	private void fadeInNode(final Node node) {
		final FadeTransition fadeIn = new FadeTransition(Duration.millis(200), node);
		fadeIn.setFromValue(0.5);
		fadeIn.setToValue(1);
		fadeIn.play();
	}

	/**
	 * Rotation is applied to each slice node separately, and the first slice's rotation stands for
	 * the rotation of the whole chart.
	 */
	private void handleMouseEventsOnOuterCircle() {

		outerCircle.setOnMouseReleased((final Event event) -> {
			// E.g. 100 degrees: 100/18 is about 5.56, which rounds to 6, so the slices settle at
			// 108, one 18-degree slot per slice of the twenty.
			final double currentRotationValue = getData().get(0).getNode().getRotate();
			// snap the rotation to the 18 degree slots
			final long rounded = 18 * (Math.round(currentRotationValue / 18));
			// The phase shift is written only from this listener, after the helper's finished
			// property turns true, and only if the snapped angle differs from the angle at press.
			// Negative remainders are shifted into [0, 360), so -36 becomes 324.
			final TransistionsDoneHelper helper = new TransistionsDoneHelper();
			helper.transitionFinishedProperty().addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(
						final ObservableValue<? extends Boolean> observable,
						final Boolean oldValue,
						final Boolean newValue) {
					if (newValue) {
						if (rounded != rotationValueOnMousePressed) {
							final double endValue = rounded % 360;
							final double signum = Math.signum(endValue);
							if (signum == -1) {
								viewModel.setPhaseShift(360 + (int) endValue);
							}
							else {
								viewModel.setPhaseShift((int) endValue);
							}
						}

					}

				}
			});

			// Each animation is registered with the helper before it plays; all run from their own
			// current angle to the same snapped value.
			getData().stream().forEach((final Data data) -> {
				final RotateTransition rotateAnimation = new RotateTransition(Duration.millis(500), data.getNode());
				rotateAnimation.setFromAngle(data.getNode().getRotate());
				rotateAnimation.setToAngle(rounded);
				helper.addTransistion(rotateAnimation);
				rotateAnimation.play();
			});

			// The label returns to the name at once, without waiting for the animations.
			centerLabel.setText(viewModel.getName());

		});

		// Records the press point and the first slice's rotation, and shows the current phase
		// shift in the label.
		outerCircle.setOnMousePressed((final Event event) -> {
			final double x = ((MouseEvent) event).getScreenX();
			final double y = ((MouseEvent) event).getScreenY();

			mousePressedOuterCircleLocation = new Point2D(x, y);

			centerLabel.setText(viewModel.getPhaseShift() + "");

			fadeInNode(centerLabel);

			rotationValueOnMousePressed = getData().get(0).getNode().getRotate();

		});
		outerCircle.setOnMouseDragged((final Event event) -> {

			final Point2D localToScreen = innerCircleFront
					.localToScreen(innerCircleFront.getCenterX(), innerCircleFront.getCenterY());

			final Point2D centreLocation = new Point2D(localToScreen.getX(), localToScreen.getY());

			final double x = ((MouseEvent) event).getScreenX();
			final double y = ((MouseEvent) event).getScreenY();

			final Point2D eventLocation = new Point2D(x, y);

			// Both vectors start at the centre, one ending at the previous event and one at the
			// current; angle gives their unsigned difference in degrees.
			final Point2D initialDirection = new Point2D(
					mousePressedOuterCircleLocation.getX() - centreLocation.getX(),
					mousePressedOuterCircleLocation.getY() - centreLocation.getY());

			final Point2D centreToEvent = new Point2D(
					(eventLocation.getX() - centreLocation.getX()),
					(eventLocation.getY() - centreLocation.getY()));

			final double angle = initialDirection.angle(centreToEvent);

			final Point3D initialDirection3D = new Point3D(initialDirection.getX(), initialDirection.getY(), 0);
			final Point3D centreToEvent3D = new Point3D(centreToEvent.getX(), centreToEvent.getY(), 0);

			// the sign of the cross product tells the rotation direction
			final Point3D crossProduct = initialDirection3D.crossProduct(centreToEvent3D);

			// With screen y pointing down, a positive z means the pointer moved clockwise, which
			// is also the direction of positive JavaFX rotation, so the slices follow the pointer.
			getData().stream().forEach((final Data data) -> {

				if (crossProduct.getZ() >= 0) {
					data.getNode().setRotate(data.getNode().getRotate() + angle);
				}
				else {
					data.getNode().setRotate(data.getNode().getRotate() - angle);
				}
			});

			// Resetting the reference point makes the next event rotate only by its own increment.
			mousePressedOuterCircleLocation = new Point2D(x, y);

			final double currentRotationValue = getData().get(0).getNode().getRotate();

			// The remainder keeps the sign of the rotation, so negatives are shifted up: -30.5
			// becomes -30 after the int cast and shows as 330.
			final double endValue = currentRotationValue % 360;
			final double signum = Math.signum(endValue);

			if (signum == -1) {
				final int value = 360 + (int) endValue;
				centerLabel.setText(value + "");
			}
			else {
				centerLabel.setText((int) endValue + "");
			}

		});
	}

	/**
	 * Resets the label to the name; its size is later computed from the font that
	 * updateInnerCircleLayout sets.
	 */
	private void initLabel() {

		centerLabel.getStyleClass().add("inner-circle-label");
		centerLabel.setText(viewModel.getName());

		centerLabel.setAlignment(Pos.CENTER);
		centerLabel.setPrefHeight(USE_COMPUTED_SIZE);
		centerLabel.setPrefWidth(USE_COMPUTED_SIZE);

		centerLabel.setVisible(true);

	}

	/**
	 * Runs on every layout pass. It stores the content bounds, lets PieChart lay out its slices,
	 * then adds any missing overlays and sizes them. The amplitude radii are set after the super
	 * call so they replace the radii the PieChart layout gave the arcs, and the handles are placed
	 * after the outer circle because they read its radius.
	 */
	@Override
	protected void layoutChartChildren(
			final double top,
			final double left,
			final double contentWidth,
			final double contentHeight) {

		this.top = top;
		this.left = left;
		this.width = contentWidth;
		this.height = contentHeight;

		super.layoutChartChildren(top, left, contentWidth, contentHeight);

		addOuterCircleIfNotPresent();

		addInnerCircleIfNotPresent();

		addOuterCircleHandelsIfNotPresent();

		updateOuterCircleLayout(top, left, contentWidth, contentHeight);

		updateInnerCircleLayout(top, left, contentWidth, contentHeight);

		updateOuterCircleHandels(top, left, contentWidth, contentHeight);

		updateDataElements();

	}

	/**
	 * Index 0 puts the ring first among the chart children, so it is drawn beneath the pie.
	 */
	private void addOuterCircleIfNotPresent() {
		// if not present already in the chart children we inject the outer circle
		if (!getChartChildren().contains(outerCircle)) {
			getChartChildren().add(0, outerCircle);
		}
	}

	/**
	 * Overlays go into the pane holding the slice nodes, found through slice 0's parent; nothing
	 * happens until the chart has data and that parent is a Pane. Each overlay is moved to the end
	 * when something follows it, so after this method the pane ends with back circle, label, front
	 * circle, above all slices.
	 */
	private void addInnerCircleIfNotPresent() {
		// if the data has been initialised we can inject the inner circle
		if (getData().size() > 0) {
			final Node pie = getData().get(0).getNode();
			if (pie.getParent() instanceof Pane) {
				final Pane parent = (Pane) pie.getParent();

				if (!parent.getChildren().contains(innerCircleBack)) {
					parent.getChildren().add(innerCircleBack);
				}
				else {
					final int indexOfInnerCircleBack = parent.getChildren().indexOf(innerCircleBack);
					final int size = parent.getChildren().size();
					if (indexOfInnerCircleBack != size - 1) {
						parent.getChildren().remove(innerCircleBack);
						parent.getChildren().add(innerCircleBack);
					}
				}

				if (!parent.getChildren().contains(centerLabel)) {
					parent.getChildren().add(centerLabel);

					// autosize gives the label a measured size before it is first centred.
					centerLabel.autosize();
				}
				else {
					final int indexOfCenterLabel = parent.getChildren().indexOf(centerLabel);
					final int size = parent.getChildren().size();
					if (indexOfCenterLabel != size - 1) {
						parent.getChildren().remove(centerLabel);
						parent.getChildren().add(centerLabel);
					}

				}

				if (!parent.getChildren().contains(innerCircleFront)) {
					parent.getChildren().add(innerCircleFront);
				}
				else {
					final int indexOfInnerCircleFront = parent.getChildren().indexOf(innerCircleFront);
					final int size = parent.getChildren().size();
					if (indexOfInnerCircleFront != size - 1) {
						parent.getChildren().remove(innerCircleFront);
						parent.getChildren().add(innerCircleFront);
					}
				}
			}
		}
	}

	/**
	 * Example: a 200 by 150 area at left 10, top 20 has its centre at (110, 95), a pie radius of
	 * 75 and an outer ring radius of 85.
	 */
	private void updateOuterCircleLayout(
			final double top,
			final double left,
			final double contentWidth,
			final double contentHeight) {
		final double centerX = contentWidth / 2 + left;
		final double centerY = contentHeight / 2 + top;

		outerCircle.setCenterX(centerX);
		outerCircle.setCenterY(centerY);

		final double pieRadius = Math.min(contentWidth, contentHeight) / 2;

		outerCircle.setRadius(pieRadius + 10);
	}

	private void updateInnerCircleLayout(
			final double top,
			final double left,
			final double contentWidth,
			final double contentHeight) {
		final double centreX = contentWidth / 2 + left;
		final double centreY = contentHeight / 2 + top;

		innerCircleBack.setCenterX(centreX);
		innerCircleBack.setCenterY(centreY);

		innerCircleFront.setCenterX(centreX);
		innerCircleFront.setCenterY(centreY);

		final double pieRadius = Math.min(contentWidth, contentHeight) / 2;

		// The inner radius is half the pie radius and the font half the inner radius, truncated: a
		// pie radius of 75 gives 37.5 and an 18 px font.
		final double innerCircleRadius = pieRadius * 1 / 2;

		final int newFontSize = (int) ((innerCircleRadius) * 2 / 4);

		centerLabel.setStyle("-fx-font-size: " + newFontSize + "px;");
		// autosize runs after the style change so getWidth and getHeight reflect the new font when
		// centring.
		centerLabel.autosize();

		centerLabel.relocate(centreX - centerLabel.getWidth() / 2, centreY - centerLabel.getHeight() / 2);

		innerCircleBack.setRadius(innerCircleRadius);
		innerCircleFront.setRadius(innerCircleRadius);

		final double deltaRadius = pieRadius - innerCircleRadius;

		// Same mapping as the slice drag: amplitude 0 gives minimumRadius and 1 reaches the pie
		// radius. Each slice index needs an entry in the working copy, or get throws.
		final double minimumRadius = innerCircleRadius + deltaRadius / minDataRadiusValue;

		final double nDeltaRadisu = pieRadius - minimumRadius;

		final ObservableList<Data> dataList = getData();

		dataList.forEach((final Data data) -> {
			final Node node = data.getNode();
			final Double amplitude = amplitudeDataListInternal.get().get(dataList.indexOf(data));

			if (node instanceof Region) {
				final Region arcRegion = (Region) node;

				final Shape shape = arcRegion.getShape();

				if (shape != null && shape instanceof Arc) {
					final Arc arc = (Arc) shape;
					arc.setRadiusX(minimumRadius + nDeltaRadisu * amplitude);
					arc.setRadiusY(minimumRadius + nDeltaRadisu * amplitude);
				}
			}
		});

		// Stored for the slice drag handler, which uses the radii of the latest layout.
		currentPieRadius = pieRadius;
		currentInnerCircleRadius = innerCircleRadius;

		final double actionControllWidth = innerCircleRadius * 2;

		// this triangle shape of the action controller can be set by the following geometrical
		// definition: r = h= 2b/3:
		final double actionControllHeight = (innerCircleRadius * 2) / 3;

		final Circle tempCircle = new Circle(innerCircleRadius - 10);
		final Rectangle tempRect = new Rectangle(actionControllWidth, actionControllHeight);
		tempRect.setTranslateX(-innerCircleRadius);
		tempRect.setTranslateY(actionControllHeight / 2);
	}

	/**
	 * Reapplies the zero classes from the working copy on every layout pass, so amplitudes that
	 * arrive from the model rather than from a drag are styled too.
	 */
	private void updateDataElements() {
		getData().forEach((final Data data) -> {

			final Double amplitudeValue = amplitudeDataListInternal.get().get(getData().indexOf(data));

			if (getData().get(0) == data) {
				if (amplitudeValue == 0.0) {
					data.getNode().getStyleClass().add("chart-data-" + viewModel.getName().toLowerCase()
							+ "-first-element-zero");
				}
				else {
					data.getNode().getStyleClass().removeAll("chart-data-" + viewModel.getName().toLowerCase()
							+ "-first-element-zero");
				}
			}
			else {
				if (amplitudeValue == 0.0) {
					data.getNode().getStyleClass()
							.add("chart-data-" + viewModel.getName().toLowerCase() + "-element-zero");
				}
				else {
					data.getNode().getStyleClass()
							.removeAll("chart-data-" + viewModel.getName().toLowerCase() + "-element-zero");
				}
			}

		});

	}

	/**
	 * Start angle 90 puts the first slice's edge at the top; labels and legend are hidden, leaving
	 * only the slices.
	 */
	private void initChart() {

		setPrefSize(150, 150);

		setStartAngle(90);

		setLabelsVisible(false);
		setLegendVisible(false);

		getStylesheets().add("styles/Styles.css");

	}

	private void initRingHandles() {
		outerRingHandleNorth = new Rectangle();
		outerRingHandleEast = new Rectangle();
		outerRingHandleSouth = new Rectangle();
		outerRingHandleWest = new Rectangle();

		styleRingHandles();

	}

	private void styleRingHandles() {
		outerRingHandleNorth.getStyleClass().add("outer-circle-handle");
		outerRingHandleEast.getStyleClass().add("outer-circle-handle");
		outerRingHandleSouth.getStyleClass().add("outer-circle-handle");
		outerRingHandleWest.getStyleClass().add("outer-circle-handle");
	}

	/**
	 * Each handle is a 10 px tick reaching inward from the outer ring: north and south are 1 wide
	 * and 10 tall, east and west 10 wide and 1 tall. It reads outerCircle's radius, so it must run
	 * after updateOuterCircleLayout.
	 */
	private void updateOuterCircleHandels(
			final double top,
			final double left,
			final double contentWidth,
			final double contentHeight) {

		final double centerX = contentWidth / 2 + left;
		final double centerY = contentHeight / 2 + top;
		final double radius = outerCircle.getRadius();

		outerRingHandleNorth.setX(centerX);
		outerRingHandleNorth.setY(centerY - radius);
		outerRingHandleNorth.setWidth(1);
		outerRingHandleNorth.setHeight(10);

		outerRingHandleEast.setX(centerX + radius - 10);
		outerRingHandleEast.setY(centerY);
		outerRingHandleEast.setWidth(10);
		outerRingHandleEast.setHeight(1);

		outerRingHandleSouth.setX(centerX);
		outerRingHandleSouth.setY(centerY + radius - 10);
		outerRingHandleSouth.setWidth(1);
		outerRingHandleSouth.setHeight(10);

		outerRingHandleWest.setX(centerX - radius);
		outerRingHandleWest.setY(centerY);
		outerRingHandleWest.setWidth(10);
		outerRingHandleWest.setHeight(1);

	}

	/**
	 * Handles join the same slice pane as the inner overlays, once each; unlike those overlays,
	 * they are not moved to the end later.
	 */
	private void addOuterCircleHandelsIfNotPresent() {
		// if the data has been initialised we can inject the outer ring handles
		if (getData().size() > 0) {
			final Node pie = getData().get(0).getNode();
			if (pie.getParent() instanceof Pane) {
				final Pane parent = (Pane) pie.getParent();

				if (!parent.getChildren().contains(outerRingHandleNorth)) {
					parent.getChildren().add(outerRingHandleNorth);
				}

				if (!parent.getChildren().contains(outerRingHandleEast)) {
					parent.getChildren().add(outerRingHandleEast);
				}

				if (!parent.getChildren().contains(outerRingHandleSouth)) {
					parent.getChildren().add(outerRingHandleSouth);
				}

				if (!parent.getChildren().contains(outerRingHandleWest)) {
					parent.getChildren().add(outerRingHandleWest);
				}
			}
		}
	}

	/**
	 * The handler fires on mouse release over the front circle, the top overlay; innerCircleFront
	 * exists only after initialize, so calling this earlier fails.
	 */
	public void addEventHandlerToInnerCircle(final EventHandler handler) {
		innerCircleFront.addEventHandler(MouseEvent.MOUSE_RELEASED, handler);
	}

	/**
	 * slotSize uses integer division before widening, so 20 slots give 18 each, matching the
	 * 18-degree snap of the ring. Equal values give equal slices, since PieChart sizes slices by
	 * their share of the total. setData replaces the whole data list, with each slice named by its
	 * index.
	 */
	private void creatData(final int slots) {
		final ObservableList<Data> newData = FXCollections.observableArrayList();

		final double slotSize = 360 / slots;

		for (int i = 0; i < slots; i++) {
			final Data dataElement = new Data(i + "", slotSize);
			newData.add(dataElement);
		}

		setData(newData);
	}

}
