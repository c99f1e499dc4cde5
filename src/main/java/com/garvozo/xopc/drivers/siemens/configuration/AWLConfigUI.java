/*
 * Wicket configuration panel for the AWL files of a driver. At construction it deserializes the
 * saved list from the AWL blob property into awls; the list view, the delete links and the "no
 * files" placeholder all read that field. Uploads go through a separate multipart form that is
 * shown only while uploading is set, and a valid .awl file is parsed and appended. Clicking a type
 * or block name copies its text into popupContentsString, which the modal's label reads. Save
 * serializes the whole list back into the blob property and closes through the callback, while
 * Cancel closes without saving.
 */
package com.garvozo.xopc.drivers.siemens.configuration;

import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyValue;
import com.garvozo.xopc.driver.configuration.ui.ConfigurationUI;
import com.garvozo.xopc.driver.configuration.ui.ConfigurationUICallback;
import com.garvozo.xopc.drivers.siemens.awl.AWL;
import com.garvozo.xopc.drivers.siemens.awl.DataBlock;
import com.garvozo.xopc.drivers.siemens.awl.UserDefinedType;
import com.garvozo.xopc.drivers.siemens.awl.parser.AWLParser;
import com.garvozo.xopc.drivers.siemens.meta.properties.AWLBlobProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import java_cup.runtime.Symbol;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.datetime.PatternDateConverter;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.convert.IConverter;

public class AWLConfigUI extends ConfigurationUI {

	/**
	 * Working list read by the list view, the empty-list placeholder and Save; edits stay in
	 * memory only until Save.
	 */
	private List<AWL> awls = new ArrayList<AWL>();
	private FileUploadField uploadField;
	private ModalWindow popup;
	/**
	 * Text shown in the modal, set by each view link just before the popup opens.
	 */
	private String popupContentsString = "";
	/**
	 * Set by Add File and cleared after a successful parse; it decides whether the upload panel is
	 * visible.
	 */
	private boolean uploading = false;
	private WebMarkupContainer uploadPanel;

	public AWLConfigUI(String id, final ConfigurationUICallback callback) {
		super(id, callback);

		// Replaces awls with the saved list when the stored blob deserializes to a List.
		loadAWLList(callback);

		popup = new ModalWindow("popup");
		popup.setContent(new PopupContents(popup.getContentId()));
		popup.setTitle(Model.of("AWL Viewer"));
		popup.setCssClassName("w_silver");
		popup.setInitialWidth(500);

		add(popup);

		// Returns the field on each call instead of holding the list, so a later reassignment of
		// awls is still rendered.
		IModel<List<AWL>> listModel = new AbstractReadOnlyModel<List<AWL>>() {
			@Override
			public List<AWL> getObject() {
				return awls;
			}
		};

		final ListView<AWL> awlList = new ListView<AWL>("awl-list", listModel) {

			@Override
			protected void populateItem(final ListItem<AWL> item) {
				// These children have no model of their own; the compound model from
				// getListItemModel resolves each id as an AWL property, so "filename" reads
				// getFilename().
				item.add(new Label("filename"));
				item.add(new Label("uploadDate") {
					@SuppressWarnings("unchecked")
					@Override
					public <C> IConverter<C> getConverter(Class<C> type) {
						// Always formats the upload date with a fixed pattern.
						return (IConverter<C>) new PatternDateConverter("yyyy-MM-dd H:mm", false);
					}
				});
				item.add(new Link("delete-link") {
					@Override
					public void onClick() {
						// Removes by the item's position, which matches awls because items are
						// rebuilt on each render.
						awls.remove(item.getIndex());
					}
				});

				// The id "udts" resolves to AWL.getUdts() through the compound model, and the
				// inner item parameter shadows the outer one.
				item.add(new ListView<UserDefinedType>("udts") {
					@Override
					protected void populateItem(final ListItem<UserDefinedType> item) {

						AjaxLink udtView = new AjaxLink("udt-view") {

							@Override
							public void onClick(AjaxRequestTarget target) {
								popupContentsString = item.getModelObject().toString();
								popup.show(target);
							}
						};

						Label udtLabel = new Label("udt-name", item.getModelObject().getName());
						udtView.add(udtLabel);
						item.add(udtView);
					}
				});

				// Same pattern for data blocks, bound to AWL.getDataBlocks().
				item.add(new ListView<DataBlock>("dataBlocks") {
					@Override
					protected void populateItem(final ListItem<DataBlock> item) {
						AjaxLink blockView = new AjaxLink("block-view") {
							@Override
							public void onClick(AjaxRequestTarget target) {
								popupContentsString = item.getModelObject().toString();
								popup.show(target);
							}
						};

						Label blockLabel = new Label("block-name", item.getModelObject().getId());
						blockView.add(blockLabel);
						item.add(blockView);
					}
				});

			}

			@Override
			protected IModel<AWL> getListItemModel(IModel<? extends List<AWL>> listViewModel, int index) {
				return new CompoundPropertyModel<AWL>(super.getListItemModel(listViewModel, index));
			}
		};
		// Items are recreated on each render rather than reused, so indexes and labels follow the
		// current awls.
		awlList.setReuseItems(false);
		add(awlList);

		add(new WebMarkupContainer("no-files") {
			@Override
			public boolean isVisible() {
				return awls.isEmpty();
			}
		});

		// Separate form holding the add, cancel and save buttons.
		Form<?> mockForm = new Form("mock-form");

		AjaxButton addButton = new AjaxButton("add-button", Model.of("Add File")) {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// Only re-renders the panel; its markup id and placeholder tag let it appear
				// through Ajax after being hidden.
				uploading = true;
				target.add(uploadPanel);
			}
		};

		// The mock form has no inputs, so its buttons skip validation and model updates.
		addButton.setDefaultFormProcessing(false);
		mockForm.add(addButton);

		Button cancelButton = new Button("cancel-button", Model.of("Cancel")) {
			@Override
			public void onSubmit() {
				callback.done();
			}
		};
		cancelButton.setDefaultFormProcessing(false); // Let cancel buttons bypass validation
		mockForm.add(cancelButton);

		Button saveButton = new Button("save-button", Model.of("Save Changes")) {
			@Override
			public void onSubmit() {
				saveChanges();
			}
		};
		saveButton.setDefaultFormProcessing(false);
		mockForm.add(saveButton);

		add(mockForm);

		Form<?> uploadForm = new Form<Void>("upload-form") {
			@Override
			protected void onSubmit() {
				// A failed parse is reported on the session and leaves uploading true, so the
				// panel stays open for another try.
				if (validateAWLFile()) {
					// upload ok, parse and add to list of files
					try {
						FileUpload file = uploadField.getFileUpload();
						AWL newAWLFile = parseAWLFile(file.getClientFileName(), file.getBytes());
						awls.add(newAWLFile);
						uploading = false;
					} catch (Exception e) {
						IgnitionSession.get().error("Exception parsing AWL file.", e);
					} catch (Error e) {
						IgnitionSession.get().error("Error parsing AWL file.", e);
					}
				} else {
					// upload not ok, show error output
					error("Please provide a *.awl file.");
				}

			}
		};

		// Multipart encoding is needed for the file field to submit its content.
		uploadForm.setMultiPart(true);

		uploadForm.add(uploadField = new FileUploadField("awl-file-field"));
		// This button has no handler of its own; pressing it runs the form's onSubmit above.
		uploadForm.add(new Button("upload-button", new LenientResourceModel("words.upload")));

		uploadPanel = new WebMarkupContainer("upload-panel") {
			@Override
			public boolean isVisible() {
				return uploading;
			}
		};
		uploadPanel.add(uploadForm);
		uploadPanel.setOutputMarkupId(true);
		uploadPanel.setOutputMarkupPlaceholderTag(true);
		add(uploadPanel);
	}

	@SuppressWarnings("unchecked")
	private void loadAWLList(final ConfigurationUICallback callback) {
		// A missing property, a missing value, or a value that is not byte[] leaves awls as the
		// empty list.
		DriverPropertyValue awlBlobPropertyValue = callback.getProperties().get(AWLBlobProperty.ID);
		Object value = awlBlobPropertyValue == null ? null : awlBlobPropertyValue.getPropertyValue();
		if (value instanceof byte[]) {
			byte[] blob = (byte[])value;
			try {
				Object obj = SerializationUtils.deserialize(blob);
				// Any result other than a List, and any deserialization failure, leaves awls
				// unchanged.
				if (obj instanceof List) {
					awls = (List<AWL>) obj;
				}
			} catch (SerializationException ex) {
				Logger.getLogger(getClass()).error("Unable to deserialize AWL list.", ex);
			}
		} 
	}

	private boolean validateAWLFile() {
		FileUpload file = uploadField.getFileUpload();

		// Accepts a non-empty upload whose client file name ends in .awl in any case: "LINE1.AWL"
		// passes, while "line1.txt" or an empty file does not.
		return (file != null
				&& file.getSize() >= 1
				&& file.getClientFileName() != null
				&& file.getClientFileName().toLowerCase().endsWith(".awl"));
	}

	private AWL parseAWLFile(String filename, byte[] bytes) throws Exception, Error {
		// The bytes are decoded with the platform default charset, since the reader is given none.
		AWLParser parser = new AWLParser(new InputStreamReader(new ByteArrayInputStream(bytes)));
		Symbol sym = parser.parse();
		AWL awl = (AWL) sym.value;
		// The parsed result is stamped with the client file name and the current time, which the
		// list then shows.
		awl.setFilename(filename);
		awl.setUploadDate(new Date());
		return awl;
	}

	/**
	 * Serializes the whole awls list; if that fails, the error is reported and the stored property
	 * is left as it was.
	 */
	private void saveChanges() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(awls);
		} catch (Exception e) {
			IgnitionSession.get().error("Error serializing AWLs, changes not saved.", e);
			return;
		} finally {
			// Runs on success and failure alike; closeQuietly ignores a null stream if
			// construction failed.
			IOUtils.closeQuietly(oos);
		}

		Map<String, DriverPropertyValue> properties = callback.getProperties();
		// Puts the blob under the AWL property id into the callback's map and saves it, and only
		// then closes the panel.
		properties.put(AWLBlobProperty.ID, new AWLBlobPropertyValue(baos.toByteArray()));
		callback.saveProperties(properties);
		callback.done();
	}

	@Override
	public IModel<String> getTitleModel() {
		return Model.of("AWL Files");
	}

	/**
	 * Blob-typed property value wrapping the serialized bytes that loadAWLList later reads back as
	 * byte[].
	 */
	private static class AWLBlobPropertyValue implements DriverPropertyValue {

		private final byte[] awlBlob;

		public AWLBlobPropertyValue(byte[] awlBlob) {
			this.awlBlob = awlBlob;
		}

		@Override
		public Object getPropertyValue() {
			return awlBlob;
		}

		@Override
		public DriverPropertyType getType() {
			return DriverPropertyType.Blob;
		}
	}

	private class PopupContents extends Fragment {
		public PopupContents(String id) {
			// Uses the "popup-contents" fragment markup from this panel, and the label's model
			// reads popupContentsString on each render, so the label shows the last item clicked.
			super(id, "popup-contents", AWLConfigUI.this);
			add(new Label("text", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					return popupContentsString;
				}
			}));
		}
	}
}
