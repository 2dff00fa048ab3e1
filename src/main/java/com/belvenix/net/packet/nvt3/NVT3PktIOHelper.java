package com.belvenix.net.packet.nvt3;

import com.belvenix.net.packet.NetviewPktIOHelper;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_V2_REQPKT;

import java.io.IOException;

public class NVT3PktIOHelper implements NetviewPktIOHelper {
	private long ownerID;
	private String cameraID;
	private String sessionKey;
	private CT2A_ALLOC_TRANSFER_V2_REQPKT.TRANS_MODE mode;

	private ReplayFileInfo fileInfo;

	public NVT3PktIOHelper(long ownerID, String cameraID, String sessionKey) {
		this.ownerID = ownerID;
		this.cameraID = cameraID;
		this.sessionKey = sessionKey;
	}

	public NVT3PktIOHelper(long ownerID, String cameraID, String sessionKey,
			CT2A_ALLOC_TRANSFER_V2_REQPKT.TRANS_MODE mode) {
		this.ownerID = ownerID;
		this.cameraID = cameraID;
		this.sessionKey = sessionKey;
		this.mode = mode;
	}

	/**
	 * Must run before getFileInfo or the close methods; a non-null mode selects the AV-separate
	 * file info, and the three-argument constructor leaves mode null. A failed file info init is
	 * thrown to the caller.
	 */
	public void init() throws IOException {
		if (mode != null) {
			fileInfo = new AVSeparateFileInfo(ownerID, cameraID, sessionKey,
					mode);
		} else {
			fileInfo = new NonSeparateFileInfo(ownerID, cameraID, sessionKey);
		}

		try {
			fileInfo.init();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @return the fileInfo
	 */
	public ReplayFileInfo getFileInfo() {
		return fileInfo;
	}

	/**
	 * Throws NullPointerException if init was never called.
	 */
	@Override
	public void closeWriter() {
		fileInfo.closeWriter();
	}

	@Override
	public void closeReader() {
		fileInfo.closeReader();
	}
}
