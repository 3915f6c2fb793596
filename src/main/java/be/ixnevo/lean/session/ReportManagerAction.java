/*
 * Stores uploaded report definitions per project and turns them into downloadable PDFs.
 * setReportToGenerate compiles the definition, keeps only simple prompted parameters, sets
 * projectId and projectName aside as hidden, and prepares default values in a list parallel to
 * params. The form edits that list; generate recompiles, pairs each value with its parameter by
 * index, fills the hidden ones from the injected project, fills the report over a JNDI datasource
 * connection and streams the PDF as an attachment. setReportToGenerate must therefore run before
 * generate in the same conversation.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Report;
import be.ixnevo.lean.utils.TextUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.Stateful;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

@Name("reportManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ReportManagerAction extends AbstractManager<Report> implements
		ReportManager {

	@Logger
	private Log logger;

	@In
	private Project project;

	@In(create = true)
	private Factories factories;

	@In
	private FacesMessages facesMessages;

	@In("#{facesContext.externalContext}")
	private ExternalContext extCtx;

	@In("#{facesContext}")
	FacesContext facesContext;

	/**
	 * Shown parameters; index i here matches index i of reportParameters.
	 */
	private JRParameter[] params;

	/**
	 * Parameters filled from the project instead of the form.
	 */
	private List<JRParameter> hiddenParams;

	private List reportParameters;

	private Report reportToGenerate;

	@Override
	public String getManagedEntityName() {
		return "Report";
	}

	@Override
	protected Report newInstance() {
		return new Report();
	}

	@Override
	public Report getSelected() {
		return factories.getReportSelected();
	}

	@Override
	public void create() {
		// The project is set before the inherited create so the stored report belongs to it.
		current.setProject(project);
		super.create();
	}

	public void uploadListener(UploadEvent event) throws Exception {
		UploadItem item = event.getUploadItem();
		current.setDefinition(item.getData());
		// A blank name is taken from the file name without its last extension: "weekly.jrxml"
		// gives "weekly", "a.b.jrxml" gives "a.b", and ".jrxml" keeps the whole name because the
		// dot is at index 0.
		if ((new TextUtilities()).isBlankOrNull(current.getName())) {
			int indexOfDot = item.getFileName().lastIndexOf('.');
			String name;
			if (indexOfDot > 0) {
				name = item.getFileName().substring(0, indexOfDot);
			} else {
				name = item.getFileName();
			}
			current.setName(name);
		}
	}

	public Report getReportToGenerate() {
		return reportToGenerate;
	}

	public List getReportParameters() {
		return reportParameters;
	}

	public void setReportParameters(List reportParameters) {
		this.reportParameters = reportParameters;
	}

	public void setReportToGenerate(Report reportToGenerate) {
		this.reportToGenerate = reportToGenerate;
		InputStream is = null;

		try {
			is = new ByteArrayInputStream(reportToGenerate.getDefinition());
			JasperReport jr = JasperCompileManager.compileReport(is);

			params = jr.getParameters();
			LinkedList<JRParameter> filteredParams = new LinkedList<JRParameter>();
			hiddenParams = new LinkedList<JRParameter>();

			for (JRParameter param : params) {
				// Only String, Integer, Long, Double and Date parameters that are prompted and
				// start with a lowercase letter survive, so uppercase-named parameters are never
				// shown.
				if ((param.getValueClass().equals(String.class)
						|| param.getValueClass().equals(Integer.class)
						|| param.getValueClass().equals(Long.class)
						|| param.getValueClass().equals(Double.class) || param.getValueClass().equals(
						Date.class))
						&& param.isForPrompting()
						&& Character.isLowerCase(param.getName().charAt(0))) {
					// Matched ignoring case, so "ProjectId" is hidden too.
					if (param.getName().equalsIgnoreCase("projectId")
							|| param.getName().equalsIgnoreCase("projectName"))
						hiddenParams.add(param);
					else
						filteredParams.add(param);
				}
			}

			params = new JRParameter[filteredParams.size()];
			int i = 0;
			for (JRParameter param : filteredParams)
				params[i++] = param;

			reportParameters = new LinkedList();
			for (JRParameter param : params) {
				Object parameterValue = null;
				// Without default expression text the value stays null; otherwise the text is
				// parsed by the parameter's class, for example "5" becomes Integer 5 for an
				// Integer parameter.
				if (param.getDefaultValueExpression() != null
						&& param.getDefaultValueExpression().getText() != null) {
					if (param.getValueClass().equals(String.class)) {
						parameterValue = param.getDefaultValueExpression()
								.getText();
					} else if (param.getValueClass().equals(Integer.class)) {
						parameterValue = Integer.parseInt(param
								.getDefaultValueExpression().getText());
					} else if (param.getValueClass().equals(Long.class)) {
						parameterValue = Long.parseLong(param
								.getDefaultValueExpression().getText());
					} else if (param.getValueClass().equals(Double.class)) {
						parameterValue = Double.parseDouble(param
								.getDefaultValueExpression().getText());
					} else if (param.getValueClassName().equals(
							Date.class.getName())) {
						// A blank date default becomes the current time; otherwise the text must
						// be dd/MM/yyyy, and a parse failure logs a warning and also falls back to
						// now.
						if (new TextUtilities().isBlankOrNull(param
								.getDefaultValueExpression().getText())) {
							parameterValue = new java.util.Date();
						} else {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"dd/MM/yyyy");
							try {
								parameterValue = sdf.parse(param
										.getDefaultValueExpression().getText());
							} catch (ParseException e) {
								logger
										.warn(
												"Failed to parse a date parameter default value: "
														+ param
																.getDefaultValueExpression()
																.getText()
														+ ", the expected format is dd/MM/yyyy.",
												e);
								parameterValue = new Date();
							}
						}
					} else {
						logger.warn("Unsupported parameter value class: "
								+ param.getValueClassName()
								+ ", default value = "
								+ param.getDefaultValueExpression().getText());
						parameterValue = null;
					}
				}

				reportParameters.add(parameterValue);
			}
		} catch (JRException e) {
			logger.error("Failed to compile the report", e);
			params = null;
			reportParameters = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					logger.warn("Failed to close a Jasper Reports input stream",
							e);
				}
			}
		}
	}

	public JRParameter[] getParams() {
		return params;
	}

	public void generate() {
		Report report = reportToGenerate;
		InputStream is = null;
		Connection connection = null;

		try {
			is = new ByteArrayInputStream(report.getDefinition());
			JasperReport jr = JasperCompileManager.compileReport(is);

			Context context;
			DataSource ds;
			context = new InitialContext();
			ds = (DataSource) context.lookup("java:/leanDatasource");
			connection = ds.getConnection();

			HashMap parameters = new HashMap();
			// Values are matched to parameters purely by position in the two lists.
			int i = 0;
			for (JRParameter param : params)
				parameters.put(param.getName(), reportParameters.get(i++));
			for (JRParameter param : hiddenParams) {
				// projectId is passed as a Long and projectName as a String, both taken from the
				// injected project.
				if (param.getName().equalsIgnoreCase("projectId"))
					parameters.put(param.getName(), new Long(project.getId()));
				else if (param.getName().equalsIgnoreCase("projectName"))
					parameters.put(param.getName(), project.getName());
			}
			JasperPrint jrPrint = JasperFillManager.fillReport(jr, parameters,
					connection);
			byte[] pdf = JasperExportManager.exportReportToPdf(jrPrint);

			HttpServletResponse response = (HttpServletResponse) extCtx
					.getResponse();
			response.setContentType("Application/pdf");
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH:mm");
			// The file name is the report name, a dash, the current time as dd-MM-yyyy_HH:mm, and
			// ".pdf".
			response.addHeader("Content-disposition", "attachment; filename=\""
					+ report.getName() + "-" + sdf.format(new Date()) + ".pdf\"");
			ServletOutputStream os = response.getOutputStream();

			os.write(pdf);
			os.flush();
			os.close();

			// Marks the response complete so JSF renders no page after the PDF bytes.
			facesContext.responseComplete();
		} catch (NamingException e) {
			logger.error("Failed to find the datasource", e);
		} catch (SQLException e) {
			logger.error("Failed to get a connection", e);
		} catch (JRException e) {
			logger.error("Failed to generate a report", e);
		} catch (IOException e) {
			logger.error("Failed to send the report to the user", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					logger.warn("Failed to close a Jasper Reports input stream",
							e);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					logger.warn("Failed to close a connection", e);
				}
			}
		}
	}
}
