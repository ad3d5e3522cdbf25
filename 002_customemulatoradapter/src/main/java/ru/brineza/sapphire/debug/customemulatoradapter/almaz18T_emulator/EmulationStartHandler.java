/*
 * Command handler that starts the emulator for a workspace project. execute schedules a
 * short-priority UI job. The job takes the project from the current selection, or else from the
 * active text editor's input. It reads config.json from the first workspace project's folder and
 * passes that text, with the project location, to ScemuHandler.executeScemu. When no project is
 * found, an information dialog is queued through Display.asyncExec.
 */
package ru.brineza.sapphire.debug.customemulatoradapter.almaz18T_emulator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.ITextEditor;

import ru.brineza.bond.scemu.ScemuHandler;

public class EmulationStartHandler  extends AbstractHandler  
{
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// A UIJob runs runInUIThread on the display thread, so workbench calls there return the
		// active window, and execute itself returns without waiting.
		UIJob job = new UIJob("send message to scemu") {
            public IStatus runInUIThread(IProgressMonitor monitor) {
            	
				try {
					
					// start scemu
					{
						// The selection takes priority: a project picked in a navigator wins over
						// the file open in the editor.
						IProject project = getProject();
						// The active editor is looked up before the branch but only consulted when
						// the selection yields no project.
						IEditorPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		                if (project != null) {
		                	
		                	// The config comes from the first workspace project, which need not be
		                	// the selected one; new String(bytes) decodes it with the platform
		                	// default charset.
		                	String content = new String(Files.readAllBytes(Paths.get(getConfigJSONPath())));

		                	// The project folder is passed in portable form, with forward slashes.
		                	ScemuHandler.executeScemu("", project.getLocation().toPortableString(), content, false);			    
		                
		                } else if (part instanceof ITextEditor) {
			     			IEditorInput editInput = part.getEditorInput();
			     				if ( editInput != null ) {
			     					// An editor input may adapt straight to a project; otherwise
			     					// the owning project of its resource is used, so a file inside
			     					// project P gives P.
			     					project = editInput.getAdapter( IProject.class );
			     					if (project == null) {
			     						IResource resource = editInput.getAdapter(IResource.class);
			     						if (resource != null) {
			     							project = resource.getProject();
			     						}
			     					}
			     					// An input outside the workspace has no project to start.
			     					if (project == null) {
			     						Display.getDefault().asyncExec(() -> MessageDialog.openInformation(null, "No project found", "Для запуска нужно выбрать проект"));
			     						return Status.error("No project found");
			     					}
			     					String content = new String(Files.readAllBytes(Paths.get(getConfigJSONPath())));

			    		            ScemuHandler.executeScemu("", project.getLocation().toPortableString(), content, false);		
			     				}
			     				else {
			     	                		// The editor has no input, so the dialog is queued and
			     	                		// the job ends with an error status.
			     	                		Display.getDefault().asyncExec(new Runnable() {
			     	                			
			     	                			@Override
			     	                			public void run() {
			     	                				MessageDialog.openInformation(
				     									    null,
				     									    "No project found",
				     									    "Для запуска нужно выбрать проект");
			     	                			}
			     	                		});
			     					return Status.error("No project found");
			     	                }
			     			}

		                else {
		                		// With neither a selected project nor a text editor, the dialog is
		                		// shown, but the job still returns OK_STATUS.
		                		Display.getDefault().asyncExec(new Runnable() {
		                			
		                			@Override
		                			public void run() {
		                				MessageDialog.openInformation(
												    null,
												    "No project found",
												    "Для запуска нужно выбрать проект");
		                			}
		                		});
		                	
		                }
					}
					
				} catch (IOException e) {
					// The exception e is captured by the runnable, and its message becomes the
					// dialog text.
					Display.getDefault().asyncExec(new Runnable() {
	        			
	        			@Override
	        			public void run() {
	        				MessageDialog.openInformation(
								    null,
								    "Scemu execution problem",
								    e.getMessage());
	        			}
	        		});
					
					e.printStackTrace();
					// The exception is rethrown as unchecked because runInUIThread cannot declare
					// IOException, so OK_STATUS is not reached on this path.
					throw new RuntimeException(e);
				}
                return Status.OK_STATUS;
            }

        };
        job.setPriority(Job.SHORT);
        job.schedule();
		// The handler result is null; the actual work happens later in the scheduled job.
		return null;
	}
	
	/**
	 * Builds the path from the first project listed in the workspace root; a project at /ws/a
	 * gives /ws/a/config.json, and an empty workspace makes projects[0] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getConfigJSONPath() {
		IProject[] projects=ResourcesPlugin.getWorkspace().getRoot().getProjects();
		return projects[0].getLocation().toPortableString() + "/config.json";
		
	}
	
	/**
	 * Only the first element of a structured selection counts; text selections and elements that
	 * neither are nor adapt to a project or resource give null.
	 */
	private IProject getProject() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        ISelectionService service = window.getSelectionService();
        ISelection selection = service.getSelection();
        if (!(selection instanceof IStructuredSelection)) {
            return null;
        }
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        Object element = structuredSelection.getFirstElement();
        IProject project = null;
        if (element instanceof IProject) {
            project = (IProject) element;
        } else if (element instanceof IAdaptable) {
            // An element may adapt to a project directly; failing that, the project of its adapted
            // resource is used.
            project = ((IAdaptable) element).getAdapter(IProject.class);
            if (project == null) {
            	IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
            	if (resource != null) {
            		project = resource.getProject();
            	}
            }
        }
        if (project != null) {
            System.out.println( "Selected project: " + project.getName());
            return project;
        }
       return null;
	}
}
