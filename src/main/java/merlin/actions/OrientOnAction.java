/*
 * Turns the selected egress agents to face a target point in the XY plane. run captures the
 * deep-selected agents and opens a modeless dialog with X and Y fields. It then starts point
 * picking in the model view, and each pick copies the point's X and Y into the fields. OK reads
 * the fields in metres and orients the captured agents. OK, Cancel and Close all stop picking and
 * reselect the captured agents. The rotation runs as a separate operation bracketed by an undo
 * step that first saves the agents' state.
 */
package merlin.actions;

import common.geom.Trig;

import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

/**
 *  Points selected occupants at a given point.
 *
 */
public class OrientOnAction extends AMerlinOp implements IEventObserver {

    //
    //  UIHooks
    //
    public final static UIHook UI_HOOK = new UIHook(new OrientOnAction(), Intl.intl("Orient Occupants on Point..."), UIHook.ON_UI_THREAD);

    public OrientOnAction() {
        // Listens for selection changes on EgressAgent, so the enabled state follows the
        // selection.
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void run(final MerlinApp app, final MerlinData md) {
        ModelView mv = app.getModelView();
        // The agents are captured once here, so picks and selection changes while the dialog is
        // open do not change which agents are turned.
        final Set<EgressAgent> agents = md.selection.getDeepSelected(EgressAgent.class);
        mv.getRenderComp().requestFocus();

        // Lay out the gui parts.
        final guiDialog dialog = new guiDialog(app.getMainFrame(), Intl.intl("Choose Target Point"), 9);
        guiPanel dialogPane = dialog.getDialogPane();
        final GridBagHelper dialogHelper = new GridBagHelper(dialogPane);

        final guiPanel panel = new guiPanel();
        final GridBagHelper panelHelper = new GridBagHelper(panel);
        final MerlinUDF xFld = new MerlinUDF(0);
        final MerlinUDF yFld = new MerlinUDF(0);
        panelHelper.addRow(new Object[] {Intl.intl("X:"), xFld});
        panelHelper.addRow(new Object[] {Intl.intl("Y:"), yFld});
        panelHelper.finalizeRows();

        dialogHelper.addRow(new Object[] {
            "<html>" + Intl.intl("Enter a target point or select one <br>by clicking on the navigation mesh.") + "</html>"});
        dialogHelper.addIdentRow(new Object[] {panel});
        dialogHelper.finalizeRows();

        // Add listeners.
        dialog.addDlgListener(new AbstractDlgListener() {
            @Override
            public void okPressed() {
                mv.stopChoosingPoints();

                UnitDouble x = xFld.getValue();
                UnitDouble y = yFld.getValue();
                // The target always has z = 0 and the fields are read in metres, so only the
                // horizontal direction counts.
                Point3d targPt = new Point3d(x.getValue(SI.METER), y.getValue(SI.METER), 0);

                orientAgentsOn(app, md, agents, targPt);
                // Restores the selection to the captured agents.
                md.selection.selectAll(agents);
            }

            @Override
            public void cancelPressed() {
                mv.stopChoosingPoints();
                md.selection.selectAll(agents);
            }

            @Override
            public void closePressed() {
                mv.stopChoosingPoints();
                md.selection.selectAll(agents);
            }
        });

		IPointPickListener pickListener = new IPointPickListener() {
			@Override
			public void pointPicked(IMerlinGeomSrc geomSrc, UnitPoint3D p) {
				// A pick with no point leaves the fields as they were, and the picked height is
				// dropped.
				if (p != null) {
					xFld.setValue(p.xu());
					yFld.setValue(p.yu());
				}
			}

			@Override
			public void stopPicking() { }

			@Override
			public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool ct) {
				// Snapping accepts any kind of snap target and has no intersection filter.
				return new Pair<>(SnapMode.ANY, null);
			}
		};

        dialog.doModeless();

        // Picking starts after the dialog is shown, and each dialog button stops it.
        mv.startChoosingPoints(pickListener);
    }

    private static void orientAgentsOn(MerlinApp app, final MerlinData data, final Set<EgressAgent> agents, final Point3d target) {
        final Vector3d xVec = new Vector3d(1, 0, 0);

        AMerlinOp orientOp = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                //  Turn each occupant to face the target point in the XY plane.
                data.beginWrite();
				// Each agent gets the angle from Trig.angle between the +X axis and its flat
				// vector to the target. For an agent at (1, 1) and target (4, 5), that vector is
				// (3, 4, 0).
				for (EgressAgent cur : agents) {

					Point3d currLocation = cur.getLocation();
					Vector3d currToTargetVec = new Vector3d(target.x - currLocation.x, target.y - currLocation.y, 0);
					double ang = Trig.angle(xVec, currToTargetVec);

					cur.setOrient(ang);
				}

                data.endWrite();
            }
        };

        Undo.begin(Intl.intl("Orient Occupants on Point"));
        // The agents' current state is saved into the undo entry before the operation changes
        // them, so undo can restore them.
        Undo.insertUndoEntry_restore(data, agents);

        // The operation runs through UIHook.run, and Undo.end follows so that the changes fall
        // inside this undo step.
        UIHook.run(app.getMainFrame(), "OrientOnAction.run", orientOp, 0);
        Undo.end(data);
    }

    @Override
    public void update(Events e) {
        MerlinData data = MerlinApp.getApp().getData();
        // Enabled whenever the deep selection contains at least one EgressAgent.
        this.setEnabled(!data.selection.isDeepEmpty(EgressAgent.class));
    }
}
