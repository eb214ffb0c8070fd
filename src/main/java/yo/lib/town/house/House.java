/*
 * Models a house as a landscape part that owns its rooms and passes its life cycle on to them,
 * sending dispose, attach, detach and play to every room. Its lighting is redone on attach and
 * whenever the stage model reports a change to everything, to the light or to the moment. Each
 * redo first tints the house "body" for its distance, then has every room update its light and
 * children.
 */
package yo.lib.town.house;

import java.util.ArrayList;

import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;
import rs.lib.time.Ticker;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A house whose rooms light up by the local time: its display holds door_day/door_night and
 * windows_day/windows_night, looked up by its doors and windows.
 */
public class House extends LandscapePart {
	public Door door;
	protected ArrayList<Room> myRooms = new ArrayList<Room>();

	public House(String name) {
		super(name);
	}

	public Room addRoom(Room room) {
		myRooms.add(room);
		return room;
	}

	@Override
	protected void doDispose() {
		for (int i = 0; i < myRooms.size(); i++) {
			myRooms.get(i).dispose();
		}
		// The list is cleared after disposing, so a later dispose does not reach the same rooms
		// again.
		myRooms.clear();
	}

	@Override
	protected void doAttach() {
		for (int i = 0; i < myRooms.size(); i++) {
			myRooms.get(i).attach();
		}
		// Light is worked out as soon as the house is attached, without waiting for a stage model
		// change.
		updateLight();
	}

	@Override
	protected void doDetach() {
		for (int i = 0; i < myRooms.size(); i++) {
			myRooms.get(i).detach();
		}
	}

	@Override
	protected void doPlay(boolean value) {
		for (int i = 0; i < myRooms.size(); i++) {
			myRooms.get(i).setPlay(value);
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A change of moment can move the local hour across a room's wake or sleep time, so it
		// relights the house too.
		if (delta.all || delta.light || (delta.momentModelDelta != null && delta.momentModelDelta.moment)) {
			updateLight();
		}
	}

	protected void updateLight() {
		setDistanceColorTransform(getMc().getChildByName("body"), getDistance());
		for (int i = 0; i < myRooms.size(); i++) {
			myRooms.get(i).update();
		}
	}

	public DisplayObjectContainer getMc() {
		return getContentDob();
	}

	public float getLuminance() {
		// Reads the ambient light luminance from the stage model.
		return stageModel.light.findAmbientLightLuminance();
	}

	public Ticker getTicker() {
		return stageModel.ticker;
	}

	public SpriteTree getSpriteTree() {
		return getLandscape().getLand().spriteTree;
	}
}
